/*
 * Base for states in which a client has not yet started; all of them count as idling. Subclasses
 * launch through startWithDialog. It either hands the start action to the download warning dialog,
 * or stops every download manager client and starts at once.
 */
package ru.ralnerix.launcher.client.controller.main.updating

import javafx.scene.layout.BackgroundImage
import ru.ralnerix.launcher.client.controller.main.DownloadWarnSubController
import ru.ralnerix.launcher.client.controller.main.MainController
import ru.ralnerix.launcher.client.download.DownloadManager

abstract class InitialState(icon: BackgroundImage?, desc: String) : UpdatingState(icon, desc) {
    
    override fun isIdlingState(): Boolean = true
    
    // Warns the user first if any client is still downloading, otherwise stops all downloads and starts
    protected fun startWithDialog(starter: () -> Unit) {
        val sub = MainController.fetchSubController<UpdatingSubController>()
        val states = sub.getClientStates()
        // Any DownloadingState triggers the dialog, including the paused ones.
        if (states.any { (_, state) -> state is DownloadingState }) {
            MainController.fetchSubController<DownloadWarnSubController>().openDialog(starter)
        } else {
            // All clients are stopped before starter runs.
            DownloadManager.allClients().forEach { it.stop() }
            starter()
        }
    }

}
