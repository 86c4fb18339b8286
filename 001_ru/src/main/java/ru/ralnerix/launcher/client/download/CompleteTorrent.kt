/*
 * Runs when a torrent finishes. It marks the reference and client completed, stores the torrent
 * hash, asks for resume data, and marks every file that is not excluded as complete. It then saves
 * the file map and passes the client info to postPrepareClient. The shared finishing flag lets
 * TorrentAlertListener lower the extra exit semaphore count once resume data is saved or fails.
 */
package ru.ralnerix.launcher.client.download

import com.frostwire.jlibtorrent.TorrentHandle
import com.frostwire.jlibtorrent.swig.resume_data_flags_t
import java.util.BitSet
import kotlin.jvm.internal.Ref.BooleanRef
import ru.ralnerix.launcher.client.Main
import ru.ralnerix.torrent.meta.TorrentMeta

internal class CompleteTorrent(private val reference: DownloadManager.TorrentReference,
                              private val id: String,
                              private val finishing: BooleanRef,
                              private val completedFiles: BitSet,
                              private val torrentMeta: TorrentMeta,
                              private val exclusionIndices: Set<Int>,
                              private val info: DownloadingClientInfo) : Function1<TorrentHandle, Unit> {
    override fun invoke(handle: TorrentHandle) {
        // Both TorrentFinishedAlert and StatsAlert can call this, so the completed flag makes
        // every call after the first return at once.
        if (reference.completed) return
        reference.completed = true

        val client = DownloadManager.getClient(id) as Torrent

        client.completed = true

        Main.exitSemaphore.inc()
        DownloadManager.saveTorrentHash(id)

        finishing.element = true
        if (handle.needSaveResumeData()) {
            Main.exitSemaphore.inc()
            handle.saveResumeData(resume_data_flags_t.all().xor(TorrentHandle.SAVE_INFO_DICT))
        }
        completedFiles.clear()
        // Excluded indices stay clear: with 5 files and exclusions {1, 3}, bits 0, 2 and 4 are
        // set.
        for (i in 0 until torrentMeta.info.files.size) {
            if (exclusionIndices.contains(i)) continue
            completedFiles.set(i, true)
        }
        DownloadManager.saveMap(id, torrentMeta.info.files, completedFiles)
        DownloadManager.postPrepareClient(info)
        Main.exitSemaphore.dec()
    }
}
