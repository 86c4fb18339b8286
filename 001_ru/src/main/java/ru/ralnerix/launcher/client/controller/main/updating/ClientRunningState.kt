/*
 * Marks a launched client as running and turns the button into a kill control, which asks the
 * updating controller to end the client's process. While this state is active, download, checking
 * and file preparation states cannot take its place, but other states can.
 */
package ru.ralnerix.launcher.client.controller.main.updating

import javafx.event.EventHandler
import javafx.scene.control.Button
import ru.ralnerix.launcher.client.controller.main.MainController
import ru.ralnerix.launcher.client.misc.LangManager
import ru.ralnerix.launcher.common.data.ClientServerEntry

class ClientRunningState(private val server: ClientServerEntry) : UpdatingState(null, LangManager.get("main.status.running")) {
    
    override fun isIdlingState(): Boolean = false
    
    override fun apply(button: Button) {
        iconBinding(button, "/assets/fxml/style/image/skull_icon.png", 122.0, 22.0)
        button.text = LangManager.get("main.client_button.kill")
        button.onMouseClicked = EventHandler { killClient(server) }
    }
    
    /**
     * Logs the request with the server id, then leaves the actual termination to killProcess.
     */
    private fun killClient(server: ClientServerEntry) {
        println("User has requested murder of ${server.id}")
        MainController.fetchSubController<UpdatingSubController>().killProcess(server)
    }
    
    // Download and file preparation states must not override a running client
    override fun couldBeReplacedBy(state: UpdatingState): Boolean =
        state !is ClientDownloadingState && state !is ClientCheckingState && state !is FilesReusingState && state !is PreparingFilesState
    
}
