/*
 * Paused form of FilesReusingState. It shows the amount already reused and a continue control.
 * That control resumes the download manager's client for this server id, if one exists, and
 * restores FilesReusingState with the same numbers.
 */
package ru.ralnerix.launcher.client.controller.main.updating

import javafx.event.EventHandler
import javafx.geometry.Insets
import javafx.scene.control.Button
import ru.ralnerix.launcher.client.controller.main.MainController
import ru.ralnerix.launcher.client.download.DownloadManager
import ru.ralnerix.launcher.client.misc.LangManager
import ru.ralnerix.launcher.client.misc.toMemoryFormat
import ru.ralnerix.launcher.common.data.ClientServerEntry

/**
 * Takes completed before total, the reverse of DownloadingPausedState, so swapping the arguments
 * would invert the progress ratio.
 */
class FilesReusingPausedState(private val server: ClientServerEntry, private val completed: Long, private val total: Long)
    : DownloadingState(null, LangManager.get("main.status.files_reusing_paused").format(completed.toMemoryFormat()), completed.toDouble() / total.toDouble()) {
    override fun isIdlingState(): Boolean = true
    
    override fun apply(button: Button) {
        iconBinding(button, "/assets/fxml/style/image/play_icon.png", 138.0, 22.0)
        button.padding = Insets(0.0, 36.0, 0.0, 0.0)
        button.text = LangManager.get("main.client_button.continue")
        button.onMouseClicked = EventHandler {
            DownloadManager.getClient(server.id)?.resume()
            MainController.fetchSubController<UpdatingSubController>().applyState(server, FilesReusingState(server, completed, total))
        }
    }
    
}
