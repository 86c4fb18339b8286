/*
 * Shows the paused state of file preparation on the client button, with a play icon and a continue
 * caption. A click resumes the server's download client and switches the button back to
 * PreparingFilesState with optional set to false. If DownloadManager returns no client for the
 * server, the click changes nothing.
 */
package ru.ralnerix.launcher.client.controller.main.updating

import javafx.event.EventHandler
import javafx.geometry.Insets
import javafx.scene.control.Button

import ru.ralnerix.launcher.client.controller.main.MainController
import ru.ralnerix.launcher.client.download.DownloadManager
import ru.ralnerix.launcher.client.misc.LangManager
import ru.ralnerix.launcher.common.data.ClientServerEntry

class PreparingFilesPausedState(private val server: ClientServerEntry) : DownloadingState(null, LangManager.get("main.status.preparing_paused")) {

    override fun apply(button: Button) {
        iconBinding(button, "/assets/fxml/style/image/play_icon.png", 138.0, 22.0)
        button.padding = Insets(0.0, 36.0, 0.0, 0.0)
        button.text = LangManager.get("main.client_button.continue")
        button.onMouseClicked = EventHandler {
            val client = DownloadManager.getClient(server.id)
            if (client != null) {
                client.resume()
                MainController
                        .fetchSubController(UpdatingSubController::class.java)
                        .applyState(server, PreparingFilesState(server, false))
            }
        }
    }

    /**
     * Reports idling while paused, the same as the running preparation state.
     */
    override fun isIdlingState(): Boolean = true
}
