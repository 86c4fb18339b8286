/*
 * Brings a local launcher folder up to the version the backend reports. The version text is
 * fetched once, lazily, and both requiresUpdate and downloadLauncher compare against it.
 * downloadLauncher empties the target folder, then walks the backend's list of name, size and
 * SHA-1, streams each changed file in and checks its digest. It writes the version file last, so
 * that file appears only after every file has passed; resolveInside keeps each listed name inside
 * its folder.
 */
package bootstrap.launcher.common.client

import java.io.File
import java.io.IOException
import java.net.URLEncoder
import kotlin.math.min
import bootstrap.launcher.common.util.HttpHelper
import bootstrap.launcher.common.util.hexToBytes
import bootstrap.launcher.common.util.sha1

/**
 * by lazy caches the first result, null included, so one failed request leaves no version, and so
 * no update, for the rest of the run.
 */
val serverLauncherVersion by lazy(::requestServerLauncherVersion)

fun downloadLauncher(targetDir: File, existedDir: File?, listener: ((Int, Int) -> Unit)?): Boolean {
    targetDir.deleteDirectoryWithRetries()
    targetDir.mkdirs()
    val version = serverLauncherVersion ?: throw IllegalStateException("Server launcher version was not received")
    val files = fetchLauncherFilesList()
    val totalSize = files.map { it.second }.sum()
    val buffer = ByteArray(1024 * 256)
    var downloaded = 0
    var changed = false
    for ((name, size, hash) in files) {
        // A file whose copy in existedDir already has the listed hash is neither downloaded nor
        // written to targetDir, so targetDir then holds only the changed files and the version
        // file.
        if (existedDir != null) {
            val existedFile = existedDir.resolveInside(name)
            if (existedFile.exists() && existedFile.isFile) {
                val sha1 = existedFile.readBytes().sha1
                if (sha1.contentEquals(hash)) {
                    continue
                }
            }
        }
        changed = true
        val file = targetDir.resolveInside(name)
        file.parentFile.mkdirs()
        file.createNewFile()
        HttpHelper.makeConnection("${ClientCore.backendAddress}/launcher?name=" + URLEncoder.encode(name, "UTF-8"))
            .inputStream.use {
                var totalRead = 0
                var pointer = 0
                file.outputStream().use { out ->
                    while (totalRead < size) {
                        while (pointer < buffer.size && totalRead < size) {
                            // Each read is capped by the free buffer space and by the bytes still
                            // owed, so nothing past the listed size is read; a 600000-byte file
                            // fills the 262144-byte buffer twice, writing it each time, then
                            // writes the last 75712 bytes.
                            val toRead = min(buffer.size - pointer, size - totalRead)
                            val read = it.read(buffer, pointer, toRead)

                            // A stream that ends before the listed size fails the download.
                            if (read < 0) throw IOException("Unexpected end of stream while downloading $name")
                            if (read == 0) continue
                            pointer += read
                            totalRead += read

                            downloaded += read
                            listener?.invoke(downloaded, totalSize)
                        }
                        out.write(buffer, 0, pointer)
                        pointer = 0
                    }
                    it.close()
                }
            }
        if (!file.readBytes().sha1.contentEquals(hash)) {
            throw IOException("Checksum mismatch for launcher file $name")
        }
    }
    writeLauncherVersion(targetDir, version)
    return changed
}

private fun File.resolveInside(name: String): File {
    val base = canonicalFile
    val file = base.resolve(name).canonicalFile
    // Path.startsWith compares whole name elements, so ../x is refused, and so is a sibling such
    // as launcher2 beside launcher.
    if (!file.toPath().startsWith(base.toPath())) {
        throw IOException("Launcher file $name is outside of $this")
    }
    return file
}

fun requiresUpdate(launcherDir: File): Boolean {
    if (serverLauncherVersion == null) return false
    return readLauncherVersion(launcherDir) != serverLauncherVersion
}

// each line: "<size> <name> <sha1 hex>"
private fun fetchLauncherFilesList(): List<Triple<String, Int, ByteArray>> {
    return HttpHelper.makeRequestLines("${ClientCore.backendAddress}/launcher?list=true")
            .filter { it.isNotBlank() }
            .map {
                // limit = 3 leaves the hash as everything after the second space, so a name cannot
                // hold a space; a short line or a non-numeric size throws.
                val list = it.split(" ", limit = 3)
                Triple(list[1], list[0].toInt(), list[2].hexToBytes)
            }
}

inline fun <R> doWithRetries(retries: Int = 10, intervalMs: Long = 300, crossinline work: () -> R): R {
    var retriesLeft = retries
    while (true) {
        try {
            return work()
        } catch (e: Exception) {
            // With the defaults, work runs at most ten times with nine 300 ms pauses before the
            // last exception is rethrown; retries of 1 or less give a single attempt.
            if (--retriesLeft <= 0) {
                throw e
            } else {
                Thread.sleep(intervalMs)
            }
        }
    }
}

fun File.deleteDirectoryWithRetries() = doWithRetries {
    if (!deleteRecursively()) throw IOException("Can not delete $this")
}

private fun requestServerLauncherVersion(): String? {
    return try {
        HttpHelper.makeRequestString("${ClientCore.backendAddress}/launcher?hash=true")
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

fun readLauncherVersion(file: File): String? {
    if (!file.exists()) return null
    val versionFile = file.resolve("version")
    return if (versionFile.exists() && versionFile.isFile) {
        versionFile.readText()
    } else null
}

fun writeLauncherVersion(file: File, version: String) {
    val newVersionFile = file.resolve("version")
    newVersionFile.createNewFile()
    newVersionFile.writeText(version)
}
