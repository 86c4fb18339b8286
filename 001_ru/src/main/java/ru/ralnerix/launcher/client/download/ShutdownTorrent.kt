/*
 * A shutdown action for a torrent that has not finished. It pauses the torrent, asks for resume
 * data, saves the completed-file map, then waits up to 40 seconds on the exit latch.
 */
package ru.ralnerix.launcher.client.download

import com.frostwire.jlibtorrent.TorrentHandle
import com.frostwire.jlibtorrent.swig.resume_data_flags_t
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import ru.ralnerix.launcher.client.Main

internal class ShutdownTorrent(private val reference: WeakReference<*>) : Function0<Unit> {
    override fun invoke() {
        // The weak reference keeps nothing alive; if the reference has been collected, there is
        // nothing to save.
        val ref = reference.get() as? DownloadManager.TorrentReference ?: return
        // Setting exiting tells TorrentAlertListener to count down exitLatch when resume data is
        // saved or fails.
        ref.exiting = true
        if (DownloadManager.getClient(ref.id) is Torrent) {
            val client = DownloadManager.getClient(ref.id) as Torrent
            if (!ref.completed) {
                val torrentMeta = client.meta

                client.pause()
                client.handle.saveResumeData(resume_data_flags_t.all().xor(TorrentHandle.SAVE_INFO_DICT))
                Main.exitSemaphore.inc()
                DownloadManager.saveMap(ref.id, torrentMeta.info.files, ref.completedFiles)
                Main.exitSemaphore.dec()
                // The wait ends early once that countdown happens, or after 40 seconds if no alert
                // arrives.
                ref.exitLatch.await(40, TimeUnit.SECONDS )
            }
        }
    }
}
