/*
 * SHA-1 digests of byte arrays, and hex text decoded two digits per byte, high digit first; used
 * to check downloaded files.
 */
package bootstrap.launcher.common.util

import java.security.MessageDigest

val ByteArray.sha1: ByteArray get() = MessageDigest.getInstance("SHA-1").digest(this)

val String.hexToBytes: ByteArray get() {
    val len = length
    val data = ByteArray(len / 2)
    var i = 0
    while (i < len) {
        data[i / 2] = ((Character.digit(this[i], 16) shl 4)
                + Character.digit(this[i + 1], 16)).toByte()
        i += 2
    }
    return data
}
