/*
 * Shows that the client needs updating; a click runs the same download path as a first download,
 * wrapped in startWithDialog.
 */
package ru.ralnerix.launcher.client.controller.main.updating

import javafx.event.EventHandler
import javafx.scene.control.Button
import ru.ralnerix.launcher.client.controller.main.MainController
import ru.ralnerix.launcher.client.misc.LangManager
import ru.ralnerix.launcher.common.data.ClientServerEntry

/**
 * The client on disk is not complete or not the current version; the button updates it.
 */
class ClientUpdateRequiredState(private val server: ClientServerEntry) : InitialState(null, LangManager.get("main.status.update_required")) {

    override fun apply(button: Button) {
        iconBinding(button, "/assets/fxml/style/image/play_icon.png", 138.0, 22.0)
        button.text = LangManager.get("main.client_button.update")
        button.onMouseClicked = EventHandler {
            startWithDialog { MainController.fetchSubController<UpdatingSubController>().download(server) }
        }
    }
}
