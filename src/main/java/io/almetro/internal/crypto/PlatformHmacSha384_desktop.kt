package io.almetro.internal.crypto

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Desktop JVM implementation of HMAC-SHA384 signing.
 *
 * @param secretKey Shared secret key.
 * @param payload Data to sign.
 * @return Raw HMAC bytes.
 */
internal fun hmacSha384(secretKey: ByteArray, payload: ByteArray): ByteArray {
    // A new Mac per call avoids sharing one stateful, non-thread-safe instance between callers.
    val mac = Mac.getInstance("HmacSHA384")
    val key = SecretKeySpec(secretKey, "HmacSHA384")
    mac.init(key)
    return mac.doFinal(payload)
}
