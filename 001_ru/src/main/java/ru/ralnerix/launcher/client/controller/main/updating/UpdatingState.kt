/*
 * Base for the states the updating button can take. Each state carries an optional icon, a status
 * text and a progress value that defaults to -1.0, and subclasses style and wire the button in
 * apply. iconBinding binds the button background to its hover property, so the base image switches
 * between the active and normal versions while the state's icon sits on top at (x, y).
 */
package ru.ralnerix.launcher.client.controller.main.updating

import javafx.beans.binding.Bindings
import javafx.scene.control.Button
import javafx.scene.layout.Background
import javafx.scene.layout.BackgroundImage

import ru.ralnerix.launcher.client.download.DownloadManager
import ru.ralnerix.launcher.client.download.DownloadingClient
import ru.ralnerix.launcher.client.misc.image
import ru.ralnerix.launcher.common.data.ClientServerEntry

abstract class UpdatingState(val icon: BackgroundImage?, val desc: String, val progress: Double = -1.0) {

    abstract fun apply(button: Button)

    abstract fun isIdlingState(): Boolean

    /**
     * Allows every replacement unless a subclass overrides it to refuse a transition.
     */
    open fun couldBeReplacedBy(state: UpdatingState) = true

    protected fun iconBinding(button: Button, path: String, x: Double, y: Double) {
        button.backgroundProperty().bind(
                Bindings.`when`(button.hoverProperty())
                        .then(Background(image("/assets/fxml/style/image/download_button_bg_active.png"), image(path, x, y)))
                        .otherwise(Background(image("/assets/fxml/style/image/download_button_bg.png", 6.0, 6.0), image(path, x, y)))
        )
    }

    /**
     * The result is nullable, so callers must handle a server that has no download client.
     */
    protected fun fetchHandle(server: ClientServerEntry): DownloadingClient? {
        return DownloadManager.getClient(server.id)
    }
}
