/*
 * Shows the running state of file preparation on the client button, with a stop icon and a pause
 * caption. A click pauses the server's download client and switches to PreparingFilesPausedState
 * through the updating sub-controller, so the two states toggle into each other. Without a client
 * the click does nothing.
 */
package ru.ralnerix.launcher.client.controller.main.updating

import javafx.event.EventHandler
import javafx.geometry.Insets
import javafx.scene.control.Button

import ru.ralnerix.launcher.client.controller.main.MainController
import ru.ralnerix.launcher.client.download.DownloadManager
import ru.ralnerix.launcher.client.misc.LangManager
import ru.ralnerix.launcher.common.data.ClientServerEntry

class PreparingFilesState(private val server: ClientServerEntry, val optional: Boolean) : DownloadingState(null, LangManager.get("main.status.preparing")) {

    override fun apply(button: Button) {
        iconBinding(button, "/assets/fxml/style/image/stop_icon.png", 125.0, 22.0)
        // The right padding of 70 here versus 36 in the paused state goes with each state's own
        // icon x offset, 125 versus 138.
        button.padding = Insets(0.0, 70.0, 0.0, 0.0)
        button.text = LangManager.get("main.client_button.pause")
        button.onMouseClicked = EventHandler {
            val client = DownloadManager.getClient(server.id)
            if (client != null) {
                client.pause()
                MainController
                        .fetchSubController(UpdatingSubController::class.java)
                        .applyState(server, PreparingFilesPausedState(server))
            }
        }
    }

    override fun isIdlingState(): Boolean = true
}
