/*
 * Small launcher helpers: little-endian int and length-prefixed UTF-8 string framing over raw
 * streams, hashing and hex conversion of bytes, dotted IP strings, two-key map access through Pair
 * keys, clamping and optional timing. writeInt/readInt and writeString/readString are paired, so
 * values must be read back with the matching call in the order they were written.
 */
package ru.ralnerix.launcher.common.util

import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.net.URLEncoder
import java.nio.charset.Charset
import java.security.MessageDigest

const val TORRENT_CHUNK_SIZE = 1024 * 1024

/**
 * Read once when the file's properties are initialised; only the exact value "true" turns it on.
 */
val debug = System.getProperty("debug") == "true"
val String.encoded: String get() = URLEncoder.encode(this, "UTF-8")

/**
 * The four bytes go out low byte first, and write keeps only the low 8 bits of each value, so
 * 0x01020304 is written as 04 03 02 01.
 */
fun OutputStream.writeInt(i: Int) {

    write(i and 0xFF)
    write((i and 0xFF00) shr 8)
    write((i and 0xFF0000) shr 16)
    write((i and -0x1000000) shr 24)

}

fun InputStream.readInt(): Int {

    val b1 = read()
    val b2 = read()
    val b3 = read()
    val b4 = read()
    // Reverses writeInt's byte order, so the bytes 04 03 02 01 give back 0x01020304.
    return b1 or (b2 shl 8) or (b3 shl 16) or (b4 shl 24)

}

fun InputStream.readShort(): Int {

    // The first byte read is the low byte, giving an unsigned value from 0 to 65535.
    return read() or (read() shl 8)

}

fun OutputStream.writeString(str: String) {
    val data = str.toByteArray(Charset.forName("UTF-8"))
    // The prefix is the UTF-8 byte count, not the character count, and readString uses it to size
    // its buffer.
    writeInt(data.size)
    write(data)
}

fun InputStream.readString(): String {
    val data = ByteArray(readInt())
    readNBytes(data, 0, data.size)
    return String(data, Charset.forName("UTF-8"))
}

val ByteArray.sha1: ByteArray get() = MessageDigest.getInstance("SHA-1").digest(this)
/**
 * BigInteger drops leading zero digits, so the bytes 0A FF give "aff"; hexo keeps two characters
 * per byte.
 */
val ByteArray.hex: String get() = BigInteger(1, this).toString(16)
val ByteArray.md5: ByteArray get() = MessageDigest.getInstance("MD5").digest(this)
val String.md5: ByteArray get() = toByteArray().md5

fun List<UInt>.toIPString(): String {
    return joinToString(".") { it.toString() }
}

fun String.toIPList(): List<UInt> {
    return split(".").map { it.toUInt() }
}

fun InputStream.readNBytes(len: Int): ByteArray {
    val tmp = ByteArray(len)
    val bytesRead = readNBytes(tmp, 0, len)
    // Getting fewer bytes than requested means the stream ended early, which is reported as
    // EOFException.
    if (bytesRead != len)
        throw EOFException()
    return tmp
}

/**
 * Lets callers write map[row, column] = value, which stores the value under the key Pair(row,
 * column).
 */
operator fun <A, B, C>MutableMap<Pair<A, B>, C>.set(row: A, column: B, value: C) {
    Pair(row, column).let { put(it, value) }
}


operator fun <A, B, C>Map<Pair<A, B>, C>.get(row: A, column: B): C? {
    return get(Pair(row, column))
}

fun ByteArray.compare(other: List<Byte>): Boolean {
    if (other.size != this.size) return false
    val iter = other.iterator()
    for (b in this) if (b != iter.next()) return false
    return true
}

fun List<Byte>.compare(other: ByteArray): Boolean {
    if (other.size != this.size) return false
    val iter = iterator()
    for (b in other) if (b != iter.next()) return false
    return true
}

fun File.writeBytes(bytes: List<Byte>) {
    FileOutputStream(this).use { output ->
        for (byte in bytes) {
            output.write(byte.toInt())
        }
    }
}


inline fun <T> profile(name: String, block: () -> T): T {
    if (!debug) return block()
    val before = System.currentTimeMillis()
    val res = block()
    println("$name took ${System.currentTimeMillis() - before}")
    return res
}

inline fun <reified A, reified B, reified C>List<A>.mapToMap(block: (A, MutableMap<B, C>) -> Unit): HashMap<B, C> {
    val map = HashMap<B, C>(size)
    for (item in this) block(item, map)
    return map
}

fun Double.clamp(min: Double, max: Double): Double {
    if (this < min) return min
    if (this > max) return max
    return this
}

fun Int.clamp(min: Int, max: Int): Int {
    if (this < min) return min
    if (this > max) return max
    return this
}

fun Long.clamp(min: Long, max: Long): Long {
    if (this < min) return min
    if (this > max) return max
    return this
}

val ByteArray.hexo: String get() {
    val hexArray = "0123456789abcdef".toCharArray()
    val hexChars = CharArray(size * 2)
    for (j in indices) {
        val v = this[j].toInt() and 0xFF
        hexChars[j * 2] = hexArray[v ushr 4]
        hexChars[j * 2 + 1] = hexArray[v and 0x0F]
    }
    return String(hexChars)
}

val String.hexToBytes: ByteArray get() {
    val len = length
    val data = ByteArray(len / 2)
    var i = 0
    while (i < len) {
        // Each pair of characters forms one byte, high nibble first, so "ab" gives 0xAB; an
        // odd-length string reads past the end and throws.
        data[i / 2] = ((Character.digit(this[i], 16) shl 4)
                + Character.digit(this[i + 1], 16)).toByte()
        i += 2
    }
    return data
}
