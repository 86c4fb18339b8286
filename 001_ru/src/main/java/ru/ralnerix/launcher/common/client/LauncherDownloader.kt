/*
 * Builds a launcher install from the backend. The server version is fetched lazily and gates both
 * downloadLauncher and requiresUpdate. downloadLauncher wipes the target directory, reads the file
 * list, and skips any file whose copy in existedDir has a matching SHA-1. It streams every other
 * file with progress callbacks and writes the version file last.
 */
package ru.ralnerix.launcher.common.client

import java.io.File
import java.io.IOException
import java.net.URLEncoder
import ru.ralnerix.launcher.common.util.HttpHelper
import ru.ralnerix.launcher.common.util.hexToBytes
import ru.ralnerix.launcher.common.util.sha1

/**
 * Evaluated once on first access. A failed request leaves it null for the rest of the process,
 * because lazy caches the null too.
 */
val serverLauncherVersion: String? by lazy { requestServerLauncherVersion() }

/**
 * Returns true if at least one file was downloaded, and false when every listed file matched in
 * existedDir. Matching files are skipped, not copied into targetDir.
 */
fun downloadLauncher(targetDir: File, existedDir: File?, listener: ((Int, Int) -> Unit)?): Boolean {
    targetDir.deleteDirectoryWithRetries()
    targetDir.mkdirs()

    // This check runs after targetDir has been wiped, so a missing version leaves the directory
    // empty.
    val version = serverLauncherVersion ?: throw IllegalStateException("Server launcher version was not received")

    val files = fetchLauncherFilesList()
    // Includes skipped files, so with sizes 100 and 300 where the first is skipped, progress ends
    // at 300 of 400.
    val totalSize = files.sumBy { (_, size, _) -> size }

    val buf = ByteArray(256 * 1024)
    var downloaded = 0
    var changed = false
    for ((name, size, hash) in files) {
        if (existedDir != null) {
            val existedFile = existedDir.resolve(name)
            if (existedFile.exists() && existedFile.isFile) {
                val sha1 = existedFile.readBytes().sha1
                if (sha1.contentEquals(hash)) continue
            }
        }

        changed = true

        val file = targetDir.resolveInside(name)
        file.parentFile.mkdirs()
        file.createNewFile()
        HttpHelper.makeConnection("${ClientCore.backendAddress}/launcher?name=${URLEncoder.encode(name, "UTF-8")}").inputStream.use { inp ->
            file.outputStream().use { out ->
                var cpyTotal = 0
                var intervalRead = 0
                // Fill the buffer as far as possible before flushing it to the file
                while (cpyTotal < size) {
                    // Fills the 256 KiB buffer before each write. A 300 KiB file is written as 256
                    // KiB, then 44 KiB.
                    while (intervalRead < buf.size && cpyTotal < size) {
                        val read = inp.read(buf, intervalRead, minOf(buf.size - intervalRead, size - cpyTotal))
                        if (read < 0) throw IOException("Unexpected end of stream while downloading $name")
                        if (read <= 0) continue

                        intervalRead += read
                        cpyTotal += read
                        downloaded += read
                        listener?.invoke(downloaded, totalSize)
                    }
                    out.write(buf, 0, intervalRead)
                    intervalRead = 0
                }
                inp.close()
            }
        }

    }

    // Written only after every file succeeds. An interrupted run leaves no version file, so
    // requiresUpdate then reports true.
    writeLauncherVersion(targetDir, version)

    return changed
}

/**
 * Returns false when the server version could not be fetched.
 */
fun requiresUpdate(launcherDir: File) = serverLauncherVersion != null && readLauncherVersion(launcherDir) != serverLauncherVersion

private fun File.resolveInside(name: String): File {
    val file = resolve(name)
    val base = canonicalFile.toPath()
    // Canonical paths reject names that escape the directory, such as "../x", and also names that
    // resolve to the directory itself, such as ".".
    if (!file.canonicalFile.toPath().startsWith(base) || file.canonicalFile.toPath() == base) {
        throw IOException("File $name is outside of $this")
    }
    return file
}

private fun fetchLauncherFilesList(): List<Triple<String, Int, ByteArray>> {
    // Each line is "<size> <name> <sha1 hex>"
    return HttpHelper.makeRequestLines("${ClientCore.backendAddress}/launcher?list=true")
            .filter { !it.isBlank() }
            .map { l ->
                val strings = l.split(" ", limit = 3)
                // Throws on a line with fewer than three fields or a non-numeric size.
                Triple(strings[1], strings[0].toInt(), strings[2].hexToBytes)
            }
}

/**
 * Runs work at most retries times, sleeping between attempts, and rethrows the last exception. The
 * default gives 10 attempts and 9 sleeps, and any retries value still gives one attempt.
 */
inline fun <R> doWithRetries(retries: Int = 10, intervalMs: Long = 300, work: () -> R): R {
    var retriesLeft = retries
    while (true) {
        try {
            return work()
        } catch (e: Exception) {
            retriesLeft--
            if (retriesLeft > 0) Thread.sleep(intervalMs)
            else throw e
        }
    }
}

fun File.deleteDirectoryWithRetries() {
    doWithRetries {
        // deleteRecursively reports a directory that does not exist as deleted.
        if (!deleteRecursively()) throw IOException("Can not delete $this")
    }
}

internal fun requestServerLauncherVersion(): String? {
    return try {
        HttpHelper.makeRequestString("${ClientCore.backendAddress}/launcher?hash=true")
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

/**
 * Returns null if the directory or its version file is missing. The text is returned exactly as
 * stored and compared unchanged.
 */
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
