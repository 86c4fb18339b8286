/*
 * Reports the reuse of existing files for a client, with the reused amount in the message and
 * completed over total as progress. Its pause control pauses the download manager's client for the
 * server id when one exists. It then swaps in FilesReusingPausedState, which carries the same
 * values back on resume.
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

class FilesReusingState(private val server: ClientServerEntry, private val completed: Long, private val total: Long)
    : DownloadingState(null, LangManager.get("main.status.files_reusing").format(completed.toMemoryFormat()), completed.toDouble() / total.toDouble()) {
    
    override fun isIdlingState(): Boolean = true
    
    override fun apply(button: Button) {
        iconBinding(button, "/assets/fxml/style/image/stop_icon.png", 125.0, 22.0)
        button.padding = Insets(0.0, 70.0, 0.0, 0.0)
        button.text = LangManager.get("main.client_button.pause")
        button.onMouseClicked = EventHandler {
            // The state still changes when no client is found for the id.
            DownloadManager.getClient(server.id)?.pause()
            MainController.fetchSubController<UpdatingSubController>().applyState(server,
                FilesReusingPausedState(server, completed, total)
            )
        }
        
    }
    
}
