/*
 * Writes the completed files of a torrent to "<id>.map" as an int count followed by, for each set
 * bit in index order, the file's path and its 20-byte hash. The data goes to a ".new" sibling
 * first, and the existing map is deleted and replaced only after that write finishes, so a failed
 * write leaves the previous map in place. Any exception is printed and swallowed, so the caller
 * never learns that saving failed.
 */
package ru.ralnerix.launcher.client.download

import java.io.DataOutputStream
import java.io.File
import java.util.BitSet
import java.util.concurrent.Callable
import ru.ralnerix.launcher.client.misc.renameOrThrow
import ru.ralnerix.launcher.common.client.deleteDirectoryWithRetries
import ru.ralnerix.torrent.meta.TorrentFile

internal class DownloadManagerSaveMapTask(
        private val id: String,
        private val completedFiles: BitSet,
        private val data: List<TorrentFile>
) : Callable<Unit> {

    override fun call() {
        try {
            val file = File("$id.map")
            val tempFile = File(file.parentFile, "${file.name}.new")
            tempFile.deleteDirectoryWithRetries()

            val oldFile = File(file.parentFile, "${file.name}.old")

            tempFile.outputStream().use {
                it.buffered().use {
                    val output = DataOutputStream(it)

                    // The count is the cardinality of the whole BitSet, and a reader takes it as
                    // the number of path and hash pairs that follow.
                    output.writeInt(completedFiles.cardinality())

                    for (i in data.indices) {
                        if (!completedFiles[i]) continue

                        val torrentFile = data[i]

                        output.writeUTF(torrentFile.path)

                        // A hash that is not exactly 20 bytes throws with an empty message before
                        // the rename, so the old map survives.
                        check(torrentFile.hash.size == 20) { "" }

                        output.write(torrentFile.hash)
                    }
                }
            }

            oldFile.deleteDirectoryWithRetries()

            file.deleteDirectoryWithRetries()

            tempFile.renameOrThrow(file)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

}
