/*
 * Holds a paused client download, showing how much is left along with a continue control. Resuming
 * hands the same total and completed values to a new ClientDownloadingState, so the progress bar
 * keeps its position.
 */
package ru.ralnerix.launcher.client.controller.main.updating

import javafx.event.EventHandler
import javafx.geometry.Insets
import javafx.scene.control.Button
import ru.ralnerix.launcher.client.controller.main.MainController
import ru.ralnerix.launcher.client.misc.LangManager
import ru.ralnerix.launcher.client.misc.toMemoryFormat
import ru.ralnerix.launcher.common.data.ClientServerEntry

class DownloadingPausedState(private val server: ClientServerEntry, private val total: Long, private val completed: Long)
    : DownloadingState(null, LangManager.get("main.status.paused").format((total - completed).toMemoryFormat()), completed.toDouble() / total.toDouble()) {
    
    override fun isIdlingState(): Boolean = true
    
    override fun apply(button: Button) {
        iconBinding(button, "/assets/fxml/style/image/play_icon.png", 138.0, 22.0)
        button.padding = Insets(0.0, 36.0, 0.0, 0.0)
        button.text = LangManager.get("main.client_button.continue")
        button.onMouseClicked = EventHandler { resumeDownloading(server) }
    }
    
    private fun resumeDownloading(server: ClientServerEntry) {
        // Without a handle (the torrent is not added yet) only the state changes, which also drops
        // the pause mark.
        fetchHandle(server)?.resume()
        // A speed of 0 makes the new state show the message without an estimate until a real speed
        // arrives.
        MainController.fetchSubController<UpdatingSubController>().applyState(server, ClientDownloadingState(server, total, completed, 0))
    }
    
}
