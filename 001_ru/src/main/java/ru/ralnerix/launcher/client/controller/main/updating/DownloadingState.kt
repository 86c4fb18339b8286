/*
 * Common base whose instances InitialState treats as a download in progress.
 */
package ru.ralnerix.launcher.client.controller.main.updating

import javafx.scene.layout.BackgroundImage

abstract class DownloadingState(icon: BackgroundImage?, desc: String, progress: Double = -1.0) : UpdatingState(icon, desc, progress) {
    
}
