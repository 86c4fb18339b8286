/*
 * Shows a file check in progress as found of total bytes, with progress found / total. The
 * button's action pauses the client and swaps in a CheckingPausedState with the same counts; that
 * state's button swaps back.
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
 * The client's files are being checked: found of total bytes are good so far. While pausable, the
 * button pauses the check.
 */
class ClientCheckingState(private val server: ClientServerEntry, private val found: Long, private val total: Long, private val pausable: Boolean)
    : DownloadingState(null, LangManager.get("main.status.checking").format(found.toMemoryFormat(), total.toMemoryFormat()), found.toDouble() / total.toDouble()) {

    override fun isIdlingState(): Boolean = true

    override fun apply(button: Button) {
        iconBinding(button, "/assets/fxml/style/image/stop_icon.png", 125.0, 22.0)
        button.padding = Insets(0.0, 70.0, 0.0, 0.0)
        button.text = LangManager.get("main.client_button.pause")
        button.onMouseClicked = EventHandler {
            // When the state is not pausable the button still reads "pause", but a click does
            // nothing.
            if (!pausable) return@EventHandler
            // Without a client for the server the click does nothing and the state is kept.
            val client = DownloadManager.getClient(server.id) ?: return@EventHandler
            client.pause()
            MainController.fetchSubController<UpdatingSubController>().applyState(server, CheckingPausedState(server, found, total))
        }
    }
}
