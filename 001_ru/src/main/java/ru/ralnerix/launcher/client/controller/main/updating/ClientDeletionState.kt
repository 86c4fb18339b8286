/*
 * Shows client deletion progress on the status line and the button, and leaves the user no control
 * over it. Until the total is known (total -1), a preparing message appears instead of the
 * completed/total count.
 */
package ru.ralnerix.launcher.client.controller.main.updating

import javafx.event.EventHandler
import javafx.scene.control.Button
import javafx.scene.layout.Background
import ru.ralnerix.launcher.client.misc.LangManager
import ru.ralnerix.launcher.client.misc.image

class ClientDeletionState(total: Int, completed: Int) : UpdatingState(
        null,
        if (total > -1) {
            /**
             * With total 10 and completed 4, the message gets "4" and "10", and the progress
             * passed below is 0.4.
             */
            LangManager.get("main.status.deletion").format(completed.toString(), total.toString())
        } else {
            LangManager.get("main.status.deletion_prepare")
        },
        completed.toDouble() / total.toDouble()){

    override fun isIdlingState(): Boolean = false

    override fun apply(button: Button) {
        // Deletion can't be interrupted, so clicks are ignored
        button.onMouseClicked = EventHandler {}
        // The background is unbound before it is set, because JavaFX refuses to set a bound
        // property.
        button.backgroundProperty().unbind()
        button.background = Background(image("/assets/fxml/style/image/download_button_bg.png", 6.0, 6.0))
        button.text = LangManager.get("main.client_button.deleting")
    }

}
