/*
 * Shows that the client is missing, giving the server's total size in the status; a click runs
 * download, wrapped in startWithDialog.
 */
package ru.ralnerix.launcher.client.controller.main.updating

import javafx.event.EventHandler
import javafx.scene.control.Button
import ru.ralnerix.launcher.client.controller.main.MainController
import ru.ralnerix.launcher.client.misc.LangManager
import ru.ralnerix.launcher.client.misc.toMemoryFormat
import ru.ralnerix.launcher.common.data.ClientServerEntry

/**
 * The client is not on disk; the button downloads it.
 */
class ClientReadyState(private val server: ClientServerEntry) : InitialState(null, LangManager.get("main.status.ready").format(server.totalSize.toMemoryFormat())) {

    override fun apply(button: Button) {
        iconBinding(button, "/assets/fxml/style/image/play_icon.png", 138.0, 22.0)
        button.text = LangManager.get("main.client_button.download")
        button.onMouseClicked = EventHandler {
            startWithDialog { MainController.fetchSubController<UpdatingSubController>().download(server) }
        }
    }
}
