package io.almetro.internal.crypto

/**
 * Signs outgoing payloads to ensure request authenticity and integrity.
 */
internal fun interface RequestSigner {

    /**
     * Generates a signature for the provided payload.
     *
     * @param payload Raw payload bytes.
     * @return Base64-encoded signature string.
     */
    fun sign(payload: ByteArray): String
}
