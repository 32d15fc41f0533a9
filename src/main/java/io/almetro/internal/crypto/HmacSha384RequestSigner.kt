package io.almetro.internal.crypto

import kotlin.io.encoding.Base64

/**
 * [RequestSigner] implementation that produces an HMAC-SHA384 signature encoded in Base64.
 *
 * @property secretKey Shared secret key.
 */
internal class HmacSha384RequestSigner(
    private val secretKey: ByteArray
) : RequestSigner {

    override fun sign(payload: ByteArray): String {
        val mac = hmacSha384(secretKey, payload)
        // The 48-byte HMAC-SHA384 result encodes to 64 padded, standard-alphabet Base64
        // characters.
        return Base64.encode(mac)
    }
}
