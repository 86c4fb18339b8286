/*
 * Covers the time while a client is starting. It has the same kill control and the same
 * replacement rule as ClientRunningState, and it also sets a right padding of 70 on the button.
 */
package ru.ralnerix.launcher.client.controller.main.updating

import javafx.event.EventHandler
import javafx.geometry.Insets
import javafx.scene.control.Button
import ru.ralnerix.launcher.client.controller.main.MainController
import ru.ralnerix.launcher.client.misc.LangManager
import ru.ralnerix.launcher.common.data.ClientServerEntry

class ClientStartingState(private val server: ClientServerEntry) : UpdatingState(null, LangManager.get("main.status.starting")) {

    override fun isIdlingState(): Boolean = false

    override fun apply(button: Button) {
        iconBinding(button, "/assets/fxml/style/image/skull_icon.png", 122.0, 22.0)
        button.padding = Insets(0.0, 70.0, 0.0, 0.0)
        button.text = LangManager.get("main.client_button.kill")
        button.onMouseClicked = EventHandler { killClient(server) }
    }

    private fun killClient(server: ClientServerEntry) {
        println("User has requested murder of ${server.id}")
        MainController.fetchSubController<UpdatingSubController>().killProcess(server)
    }

    /**
     * Rejects download, checking, file preparation and file reusing states, so a late progress
     * update cannot hide a starting client. Any other state may replace it.
     */
    override fun couldBeReplacedBy(state: UpdatingState): Boolean =
        state !is ClientDownloadingState && state !is ClientCheckingState && state !is PreparingFilesState && state !is FilesReusingState

}
