/*
 * Runs one full update of a torrent-backed directory. It registers a FilesPreparer under id, loads
 * the torrent, prepares the root and works out the excluded file indices. It then decides whether
 * saved resume data can be reused and, if not, finds files and pieces that are already valid so
 * they are not downloaded again. Finally it moves excluded files under "parts/" and adds the
 * torrent to the libtorrent session. Between steps preparer.waitOrExit() is polled, and the task
 * returns early when it yields false. Errors go to onException, and finally unregisters the
 * preparer only if it is still the one mapped to id.
 */
package ru.ralnerix.launcher.client.download

import com.frostwire.jlibtorrent.AddTorrentParams
import com.frostwire.jlibtorrent.Priority
import com.frostwire.jlibtorrent.TorrentFlags
import com.frostwire.jlibtorrent.Vectors
import com.frostwire.jlibtorrent.swig.add_torrent_params
import com.frostwire.jlibtorrent.swig.error_code
import java.io.File
import java.util.BitSet
import ru.ralnerix.launcher.client.download.DownloadManager.addTorrentListener
import ru.ralnerix.launcher.client.download.DownloadManager.bakeHardExclusionsIndices
import ru.ralnerix.launcher.client.download.DownloadManager.bakeSoftExclusionIndices
import ru.ralnerix.launcher.client.download.DownloadManager.clients
import ru.ralnerix.launcher.client.download.DownloadManager.deleteCaches
import ru.ralnerix.launcher.client.download.DownloadManager.fetchCompletedChunks
import ru.ralnerix.launcher.client.download.DownloadManager.fetchCompletedFiles
import ru.ralnerix.launcher.client.download.DownloadManager.findCompletedFiles
import ru.ralnerix.launcher.client.download.DownloadManager.manager
import ru.ralnerix.launcher.client.download.DownloadManager.getTorrentData
import ru.ralnerix.launcher.client.download.DownloadManager.hasActualLoadingVersion
import ru.ralnerix.launcher.client.download.DownloadManager.hasResumeData
import ru.ralnerix.launcher.client.download.DownloadManager.isP2PEnabled
import ru.ralnerix.launcher.client.download.DownloadManager.prepareCompound
import ru.ralnerix.launcher.client.download.DownloadManager.saveLoadingVersion
import ru.ralnerix.launcher.client.download.DownloadManager.startManager
import ru.ralnerix.launcher.client.download.DownloadManager.started
import ru.ralnerix.launcher.common.util.TORRENT_CHUNK_SIZE

internal class DownloadManagerUpdateCompoundTask(
        private val info: DownloadingClientInfo,
        private val id: String,
        private val softExclusions: Set<String>,
        private val hardExclusions: Set<String>,
        private val listener: (Any?) -> Unit,
        private val onException: (Exception) -> Unit
) : () -> Unit {

    override fun invoke() {
        val preparer = FilesPreparer(info)
        try {
            clients[id] = preparer

            val torrent = getTorrentData(info.root, id)

            val torrentInfo = torrent.toLTInfo()

            if (!isP2PEnabled()) torrentInfo.clearTrackers()

            // A missing root, or a root that is a plain file, gives no prior state to trust, so
            // the stray file is deleted and every cache is wiped.
            if (!info.root.exists() || info.root.isFile) {
                if (info.root.isFile) info.root.delete()

                deleteCaches(id, full = true)
            }

            // "parts/" is added so that preparing the tree leaves the folder that holds
            // soft-excluded files alone.
            prepareCompound(torrent, info.root, softExclusions + "parts/", preparer)

            if (!preparer.waitOrExit()) return


            // Hard-exclusion indices are merged into the same set, so every later step treats both
            // kinds of exclusion alike.
            val softExclusionIndices = bakeSoftExclusionIndices(torrent, info.root, softExclusions) + bakeHardExclusionsIndices(torrent, hardExclusions)

            if (!preparer.waitOrExit()) return

            // With forceCheck the version always counts as stale, so resume data is skipped and
            // the files are rechecked.
            val hasActualVersion = if (info.forceCheck) false else hasActualLoadingVersion(id)
            if (!hasActualVersion) saveLoadingVersion(id)

            if (!preparer.waitOrExit()) return

            // Resume data is used only when it exists and the version is current. A read error is
            // logged and falls back to fresh params with hasResume false.
            val params = when {
                hasResumeData(id) && hasActualVersion -> {
                    val err = error_code()
                    val params = add_torrent_params.read_resume_data(Vectors.bytes2byte_vector(File("$id.resume").readBytes()), err)
                    if (err.value() != 0) {
                        System.err.println("Can not read resume data: ${err.message()}")
                        false to add_torrent_params.create_instance()
                    } else true to params
                }
                else -> false to add_torrent_params.create_instance()
            }
            val hasResume = params.first
            val pureParams = params.second

            val torrentParams = AddTorrentParams(pureParams)

            var validFiles: BitSet? = null
            if (!hasResume) {
                // With forceCheck the files are always scanned. Otherwise the saved map is tried
                // first, and a scan runs only when it returns null.
                val preValidFiles = if (info.forceCheck) findCompletedFiles(id, torrent.info.files, softExclusionIndices, preparer, info.enforce)
                else fetchCompletedFiles(id, torrent.info.files, softExclusionIndices, preparer)
                        ?: findCompletedFiles(id, torrent.info.files, softExclusionIndices, preparer, info.enforce)

                validFiles = preValidFiles

                deleteCaches(id, full = false)

                if (preValidFiles != null) {
                    // Piece count is total size / TORRENT_CHUNK_SIZE + 1. For example, 10 chunks'
                    // worth plus one byte gives 11, and exactly 10 chunks also gives 11.
                    val chunksSize = (torrent.info.files.fold(0L) { acc, b ->
                        acc + b.size
                    } / TORRENT_CHUNK_SIZE + 1).toInt()

                    val preValidChunks = fetchCompletedChunks(preValidFiles, torrent.info.files, preparer, chunksSize)

                    if (!preparer.waitOrExit()) return

                    // Precomputed pieces are applied only above a quarter of the total. With
                    // chunksSize 11 the limit is 11/4 = 2, so at least 3 are needed. A null result
                    // throws and ends up in onException.
                    if ((preValidChunks ?: throw NullPointerException()).count() > chunksSize / 4) {
                        val swigParams = torrentParams.swig()
                        swigParams.have_pieces = preValidChunks

                        // Files already known valid get IGNORE, so libtorrent does not fetch them
                        // again.
                        val priorities = Array(torrent.info.files.size, {
                            if (preValidFiles[it]) Priority.IGNORE else Priority.NORMAL
                        })

                        torrentParams.filePriorities(priorities)
                    } else println("Valid chunks omitted")
                }
            } else validFiles = BitSet()

            val safeValid = validFiles ?: BitSet()

            // The listener is registered with the valid-file set before the torrent is added
            // below.
            addTorrentListener(id, info, softExclusionIndices, safeValid, torrent, listener)

            if (!started) startManager()

            if (!preparer.waitOrExit()) return

            val fs = torrentInfo.files()

            for ((i, it) in torrent.info.files.withIndex()) {
                if (!preparer.waitOrExit()) return

                // Matching is by exact path or plain prefix, so an exclusion "mods" also catches
                // "modsextra/a". Matched files are stored under "parts/" inside the root.
                if (softExclusions.any { excl -> it.path == excl || it.path.startsWith(excl) }) {
                    fs.renameFile(i, "parts/" + it.path)
                } else {
                    fs.renameFile(i, it.path)
                }
            }

            torrentParams.torrentInfo(torrentInfo)
            // AUTO_MANAGED is cleared so libtorrent's session queueing does not start or pause
            // this torrent on its own.
            torrentParams.flags(torrentParams.flags().and_(TorrentFlags.AUTO_MANAGED.inv()))
            torrentParams.savePath(info.root.absoluteFile.path)

            if (!preparer.waitOrExit()) return

            val ec = error_code()
            manager.swig().add_torrent(torrentParams.swig(), ec)
            // A nonzero error code from add_torrent becomes an IllegalStateException, which is
            // passed to onException.
            if (ec.value() != 0) throw IllegalStateException(ec.message())

        } catch (e: Exception) {
            onException(e)
        } finally {
            clients.remove(id, preparer)
        }
    }

}
