/*
 * Shows a paused file check, keeping the found and total counts it was paused at. Its progress is
 * found / total, so 512 MB found of 2048 MB gives 0.25. The button resumes the client through
 * DownloadManager, if it has one, and always applies a pausable ClientCheckingState with the same
 * counts.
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
 * The check of the client's files is paused; the button continues it.
 */
class CheckingPausedState(private val server: ClientServerEntry, private val found: Long, private val total: Long)
    : DownloadingState(null, LangManager.get("main.status.checking_stopped").format(found.toMemoryFormat(), total.toMemoryFormat()), found.toDouble() / total.toDouble()) {

    override fun isIdlingState(): Boolean = true

    override fun apply(button: Button) {
        iconBinding(button, "/assets/fxml/style/image/play_icon.png", 138.0, 22.0)
        button.padding = Insets(0.0, 36.0, 0.0, 0.0)
        button.text = LangManager.get("main.client_button.continue")
        // The new state is applied even when DownloadManager has no client for the server.
        button.onMouseClicked = EventHandler {
            DownloadManager.getClient(server.id)?.resume()
            MainController.fetchSubController<UpdatingSubController>().applyState(server, ClientCheckingState(server, found, total, true))
        }
    }
}
