/*
 * Represents an active client download: the message shows the remaining amount and speed, and the
 * button becomes a pause control. Pausing pauses the handle if there is one. It then swaps in a
 * DownloadingPausedState with the same totals, so progress is kept, and finally marks the torrent
 * paused on the updating controller.
 */
package ru.ralnerix.launcher.client.controller.main.updating

import javafx.event.EventHandler
import javafx.geometry.Insets
import javafx.scene.control.Button
import ru.ralnerix.launcher.client.controller.main.MainController
import ru.ralnerix.launcher.client.misc.LangManager
import ru.ralnerix.launcher.client.misc.toMemoryFormat
import ru.ralnerix.launcher.client.misc.toTimeFormat
import ru.ralnerix.launcher.common.data.ClientServerEntry

class ClientDownloadingState(private val server: ClientServerEntry, private val total: Long, private val completed: Long, speed: Int)
    : DownloadingState(null, if (speed > 1024 * 200) {
    LangManager.get("main.status.updating_eta").format((total - completed).toMemoryFormat(), speed.toMemoryFormat(), ((total - completed) / speed).toTimeFormat())
} else {
    LangManager.get("main.status.updating").format((total - completed).toMemoryFormat(), speed.toMemoryFormat())
}, completed.toDouble() / total.toDouble()) {
    
    override fun isIdlingState(): Boolean = true
    
    override fun apply(button: Button) {
        iconBinding(button, "/assets/fxml/style/image/stop_icon.png", 125.0, 22.0)
        button.padding = Insets(0.0, 70.0, 0.0, 0.0)
        button.text = LangManager.get("main.client_button.pause")
        button.onMouseClicked = EventHandler { pauseDownloading(server) }
    }
    
    private fun pauseDownloading(server: ClientServerEntry) {
        fetchHandle(server)?.pause()
        val controller = MainController.fetchSubController<UpdatingSubController>()
        controller.applyState(server, DownloadingPausedState(server, total, completed))
        controller.markTorrentPaused(server)
    }
}
