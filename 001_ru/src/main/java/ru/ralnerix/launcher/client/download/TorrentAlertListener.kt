/*
 * Handles libtorrent alerts for one torrent, chosen by matching its comment string. It also drives
 * the torrent's lifecycle: it registers the client and shutdown hook when the torrent is added,
 * tracks finished files and metrics, and triggers CompleteTorrent on finish. It persists resume
 * data and the file map, and releases the exit latch and semaphore counts raised elsewhere. The
 * BooleanRef flags and the completedFiles BitSet are shared with CompleteTorrent and
 * ShutdownTorrent, so all three see the same state. Alerts that pass the filter are forwarded to
 * listener after handling.
 */
package ru.ralnerix.launcher.client.download

import com.frostwire.jlibtorrent.AlertListener
import com.frostwire.jlibtorrent.Priority
import com.frostwire.jlibtorrent.TorrentHandle
import com.frostwire.jlibtorrent.TorrentStatus
import com.frostwire.jlibtorrent.alerts.AddTorrentAlert
import com.frostwire.jlibtorrent.alerts.Alert
import com.frostwire.jlibtorrent.alerts.AlertType
import com.frostwire.jlibtorrent.alerts.BlockUploadedAlert
import com.frostwire.jlibtorrent.alerts.FastresumeRejectedAlert
import com.frostwire.jlibtorrent.alerts.FileCompletedAlert
import com.frostwire.jlibtorrent.alerts.FileErrorAlert
import com.frostwire.jlibtorrent.alerts.SaveResumeDataAlert
import com.frostwire.jlibtorrent.alerts.SaveResumeDataFailedAlert
import com.frostwire.jlibtorrent.alerts.StateChangedAlert
import com.frostwire.jlibtorrent.alerts.StatsAlert
import com.frostwire.jlibtorrent.alerts.TorrentAlert
import com.frostwire.jlibtorrent.alerts.TorrentCheckedAlert
import com.frostwire.jlibtorrent.alerts.TorrentFinishedAlert
import com.frostwire.jlibtorrent.alerts.TorrentPausedAlert
import com.frostwire.jlibtorrent.alerts.TorrentRemovedAlert
import com.frostwire.jlibtorrent.swig.resume_data_flags_t
import java.lang.ref.WeakReference
import java.util.BitSet
import javafx.application.Platform
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef
import ru.ralnerix.launcher.client.Main
import ru.ralnerix.launcher.client.controller.main.ExceptionSubController
import ru.ralnerix.launcher.client.controller.main.MainController
import ru.ralnerix.launcher.client.misc.LangManager
import ru.ralnerix.launcher.client.misc.MetricsManager
import ru.ralnerix.launcher.common.util.debug
import ru.ralnerix.torrent.meta.TorrentMeta

/**
 * checked, added and finishing are mutable flags shared with the code that builds this listener;
 * alertListener is expected to hold the listener to remove on a repeated add.
 */
class TorrentAlertListener internal constructor(
        private val comment: String,
        private val checked: BooleanRef,
        private val completeTorrent: CompleteTorrent,
        private val id: String,
        private val torrentMeta: TorrentMeta,
        private val completedFiles: BitSet,
        private val reference: DownloadManager.TorrentReference,
        private val info: DownloadingClientInfo,
        private val added: BooleanRef,
        private val alertListener: ObjectRef<Any?>,
        private val exclusionIndices: Set<Int>,
        private val finishing: BooleanRef,
        private val listener: (Alert<*>) -> Unit
) : AlertListener {
    // Every alert type except the noisy per-block, piece and log ones
    override fun types(): IntArray {
        return (AlertType.values().toList() - listOf(
                AlertType.INCOMING_REQUEST,
                AlertType.BLOCK_DOWNLOADING,
                AlertType.BLOCK_FINISHED,
                AlertType.BLOCK_TIMEOUT,
                AlertType.UNWANTED_BLOCK,
                AlertType.PIECE_FINISHED,
                AlertType.READ_PIECE,
                AlertType.REQUEST_DROPPED,
                AlertType.LOG,
                AlertType.DHT_LOG,
                AlertType.PEER_LOG,
                AlertType.PORTMAP_LOG,
                AlertType.PICKER_LOG,
                AlertType.TORRENT_LOG,
                AlertType.SESSION_STATS,
                AlertType.STATE_UPDATE,
                AlertType.UNKNOWN
        )).map { it.swig() }.toIntArray()
    }
    override fun alert(alert: Alert<*>) {
        if (debug) println(alert)

        // A torrent alert whose handle has no metadata has its handle removed from the session,
        // and nothing else happens.
        if (alert is TorrentAlert && alert.handle().torrentFile() == null) {
            DownloadManager.manager.remove(alert.handle())
            return
        }

        // Alerts that are not torrent alerts, or that belong to torrents with another comment,
        // return here and never reach listener.
        if (alert is TorrentAlert) {
            if (alert.handle()?.torrentFile()?.comment() != comment) return
        } else return

        if (alert is TorrentCheckedAlert) {
            // Once the initial check is done, file completions count as new downloads (see
            // FileCompletedAlert).
            checked.element = true
        } else if (alert is StatsAlert) {
            // A periodic stats alert in the FINISHED state also completes the torrent;
            // CompleteTorrent ignores repeat calls.
            if (alert.handle().status().state() == TorrentStatus.State.FINISHED) {
                completeTorrent(alert.handle())
            }
        } else if (alert is TorrentFinishedAlert) {
            completeTorrent(alert.handle())
        } else if (alert is TorrentPausedAlert) {
            // On pause, the file map is saved first, then resume data is requested; its alert is
            // handled below.
            Main.exitSemaphore.inc()
            DownloadManager.saveMap(id, torrentMeta.info.files, completedFiles)
            Main.exitSemaphore.dec()
            alert.handle().saveResumeData(resume_data_flags_t.all().xor(TorrentHandle.SAVE_INFO_DICT))
        } else if (alert is BlockUploadedAlert) {
            // Each uploaded block adds a fixed 16384 bytes to the upload metric.
            MetricsManager.increaseUploaded(16384)
        } else if (alert is FileCompletedAlert) {
            // Files found complete during the initial check are not reported or counted; only
            // later completions add their size.
            if (checked.element) {
                if (info.reportNewFiles)
                    MetricsManager.reportCorruptedFile(alert.handle().torrentFile().files().filePath(alert.index()))
                MetricsManager.increaseDownloaded(torrentMeta.info.files[alert.index()].size)
            }

            // The bit is set in every case, so saveMap records the file as done whether or not it
            // was counted.
            completedFiles.set(alert.index(), true)
        } else if (alert is TorrentRemovedAlert) {
            println("Torrent $id has been removed")
        } else if (alert is StateChangedAlert) {
            println("State of torrent $id has been changed from ${alert.prevState} to ${alert.state}")
        } else if (alert is FileErrorAlert) {
            // File errors are ignored after completion or for silent clients, and read errors are
            // never shown. Other errors open the exception dialog on the JavaFX thread.
            if (reference.completed || info.silent) return
            if (!alert.operation().toString().contains("READ"))
                Platform.runLater {
                    val sub = MainController.fetchSubController(ExceptionSubController::class.java)
                    sub.appear(LangManager["main.exception.file_exception"],
                            String.format(LangManager["main.exception.file_exception.desc"], id, alert.filename(), alert.operation().toString()))
                }
        } else if (alert is AddTorrentAlert) {
            // Each add alert stores a fresh Torrent client under id. Its handle and stop actions
            // look up DownloadManager by id when called.
            DownloadManager.clients.put(id, Torrent(info, torrentMeta, { DownloadManager.getTorrentHandle(id)!! }, { DownloadManager.stopClient(id) }))
            // A second add alert removes the listener held in alertListener and skips the setup
            // below.
            if (added.element) {
                DownloadManager.manager.removeListener(alertListener.element as AlertListener)
                return
            }
            added.element = true
            // The shutdown hook holds only a weak reference, so it does not keep the torrent
            // reference alive.
            Main.onShutdown("torrent_resume", ShutdownTorrent(WeakReference(reference)))
            // Excluded files get IGNORE priority before the torrent resumes, so they are not
            // downloaded.
            for (index in exclusionIndices) {
                alert.handle().filePriority(index, Priority.IGNORE)
            }
            alert.handle().resume()
        } else if (alert is FastresumeRejectedAlert) {
            println("""
                                            ----------------------------------
                                            ALERT! ALERT! ALERT! ALERT! ALERT!
                                            Fast resume data has been rejected
                                            OP: ${alert.operation()}
                                            ERROR: ${alert.error().message()}
                                            PATH: ${alert.filePath()}
                                            ALERT! ALERT! ALERT! ALERT! ALERT!
                                            ----------------------------------
                                        """.trimIndent())
        } else if (alert is SaveResumeDataFailedAlert) {
            // Failure releases waiters the same way success does, so ShutdownTorrent and the exit
            // semaphore are not left waiting.
            if (reference.exiting)
                reference.exitLatch.countDown()

            // Clearing finishing makes sure the semaphore count that CompleteTorrent raised for
            // resume data is lowered only once.
            if (finishing.element) {
                Main.exitSemaphore.dec()
                finishing.element = false
            }
        } else if (alert is SaveResumeDataAlert) {
            // Resume data is written out before the latch and semaphore are released, so a waiting
            // shutdown sees it saved.
            DownloadManager.serializeResumeData(alert, id)
            if (reference.exiting) {
                reference.exitLatch.countDown()
            }
            if (finishing.element) {
                Main.exitSemaphore.dec()
                finishing.element = false
            }
        }
        // Reached only by alerts that pass the comment filter and do not return early in the
        // FileErrorAlert or AddTorrentAlert branches.
        listener(alert)
    }
}
