/*
 * Provides small helpers for little-endian integer and length-prefixed string framing over raw
 * streams, hashing and hex conversion of byte arrays, dotted IP strings, two-key map access
 * through Pair keys, clamping and optional block timing. writeString output is read back by
 * readString, both relying on the four-byte little-endian length from writeInt and readInt. Timing
 * output depends on the debug system property.
 */
package ru.ralnerix.launcher.common.util

import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

const val TORRENT_CHUNK_SIZE = 1024 * 1024

val String.encoded: String
    get() = URLEncoder.encode(this, "UTF-8")

/**
 * Writes the lowest byte first, so 0x01020304 goes out as 04 03 02 01.
 */
fun OutputStream.writeInt(i: Int) {
    write(i.and(0xFF))
    write(i.and(0xFF00).shr(8))
    write(i.and(0xFF0000).shr(16))
    // The mask is built from an unsigned literal because 0xFF000000 is outside signed Int range;
    // shr sign-extends, but write keeps only the low eight bits, which hold the top byte.
    write(i.and(0xFF000000u.toInt()).shr(24))
}

/**
 * Mirrors writeInt: the first byte read becomes the least significant.
 */
fun InputStream.readInt(): Int {
    val b1 = read()
    val b2 = read()
    val b3 = read()
    val b4 = read()
    return b1.or(b2 shl 8).or(b3 shl 16).or(b4 shl 24)
}
fun InputStream.readShort(): Int {
    val b1 = read()
    val b2 = read()
    return b1.or(b2 shl 8)
}

/**
 * Frames the string as its byte count followed by the bytes, so readString knows how many to take.
 */
fun OutputStream.writeString(str: String) {
    val data = str.toByteArray()
    writeInt(data.size)
    write(data)
}

fun InputStream.readString(): String {
    val data = ByteArray(readInt())
    readNBytes(data, 0, data.size)
    return String(data)
}

val ByteArray.sha1: ByteArray
    get() {
        return MessageDigest.getInstance("SHA-1").digest(this)
    }
val ByteArray.hex: String
    get() = BigInteger(1, this).toString(16)

val ByteArray.md5: ByteArray get() = MessageDigest.getInstance("MD5").digest(this)
val String.md5: ByteArray get() {
    return this.toByteArray(Charsets.UTF_8).md5
}

/**
 * The salt is appended before hashing; the digest comes back as lowercase hex.
 */
fun String.sha256(salt: String): String = hashString(this + salt, "SHA-256")

val String.bytesUTF8: ByteArray get() = this.toByteArray(StandardCharsets.UTF_8)

val ByteArray.stringUTF8: String get() = String(this, StandardCharsets.UTF_8)
private fun hashString(input: String, algorithm: String): String {
    return MessageDigest
        .getInstance(algorithm)
        .digest(input.toByteArray())
        .fold("", { str, it -> str + "%02x".format(it) })
}

fun List<UInt>.toIPString(): String {
    return joinToString(".") { it.toString() }
}

fun String.toIPList(): List<UInt> {
    return split(".")
        .map { it.toUInt() }
}

/**
 * Reads until len bytes have come; a stream that ends sooner throws EOFException.
 */
fun InputStream.readNBytes(len: Int): ByteArray {
    val tmp = ByteArray(len)
    if (readNBytes(tmp, 0, len) != len) throw EOFException()
    return tmp
}

/**
 * Lets callers write map[row, column] = value, storing under the Pair (row, column); the get below
 * returns null for an absent pair.
 */
operator fun <A, B, C> MutableMap<Pair<A, B>, C>.set(row: A, column: B, value: C) {
    put(row to column, value)
}

operator fun <A, B, C> Map<Pair<A, B>, C>.get(row: A, column: B): C? {
    return get(row to column)
}

fun ByteArray.compare(other: List<Byte>): Boolean {
    // The size check keeps iter.next() from running past the end of other.
    if (other.size != size) return false
    val iter = other.iterator()
    for (b in this) {
        if (b != iter.next()) return false
    }
    return true
}

fun List<Byte>.compare(other: ByteArray): Boolean = other.compare(this)

fun File.writeBytes(bytes: List<Byte>) {
    FileOutputStream(this).use { output ->
        for (byte in bytes) {
            output.write(byte.toInt())
        }
    }
}

/**
 * Read once at initialization; only the exact string "true" enables profiling.
 */
val debug = System.getProperty("debug") == "true"

/**
 * Returns the block result either way; in debug mode it also prints elapsed milliseconds.
 */
inline fun <T> profile(name: String, block: () -> T): T {
    if (!debug) return block()
    val before = System.currentTimeMillis()
    val res = block()
    println("$name took ${System.currentTimeMillis() - before}")
    return res
}

/**
 * The block inserts entries itself, so one element may add zero or several; capacity starts at the
 * list size.
 */
inline fun <A, B, C> List<A>.mapToMap(block: (A, MutableMap<B, C>) -> Unit): HashMap<B, C> {
    val map = HashMap<B, C>(size)
    for (it in this) {
        block(it, map)
    }
    return map
}

fun Double.clamp(min: Double, max: Double) = if (this < min) min else if (this > max) max else this
fun Int.clamp(min: Int, max: Int) = if (this < min) min else if (this > max) max else this
fun Long.clamp(min: Long, max: Long) = if (this < min) min else if (this > max) max else this

/**
 * Unlike hex, every byte yields two characters, so leading zero bytes are kept.
 */
val ByteArray.hexo: String get() {
    val hexArray = "0123456789abcdef".toCharArray()
    val hexChars = CharArray(this.size * 2)
    for (j in 0 until this.size) {
        val v = this[j].toInt() and 0xFF
        hexChars[j * 2] = hexArray[v ushr 4]
        hexChars[j * 2 + 1] = hexArray[v and 0x0F]
    }
    return String(hexChars)
}

/**
 * Reads two hex digits per byte, so "0aff" gives [10, -1].
 */
val String.hexToBytes: ByteArray get() {
    val len = this.length
    val data = ByteArray(len / 2)
    var i = 0
    while (i < len) {
        data[i / 2] = ((Character.digit(this[i], 16) shl 4) + Character.digit(this[i+1], 16)).toByte()
        i += 2
    }
    return data
}
