/*
 * Shown while an exclusion is being added. The button becomes a skip control that runs the
 * callback given by the creator, and the state counts as idling.
 */
package ru.ralnerix.launcher.client.controller.main.updating

import javafx.event.EventHandler
import javafx.scene.control.Button
import ru.ralnerix.launcher.client.misc.LangManager

class ExclusionAddingState(private val callback: () -> Unit) : UpdatingState(null, LangManager.get("main.status.adding_exclusion")) {
    
    override fun isIdlingState(): Boolean = true
    
    override fun apply(button: Button) {
        iconBinding(button, "/assets/fxml/style/image/skull_icon.png", 122.0, 22.0)
        button.text = LangManager.get("main.client_button.skip")
        button.onMouseClicked = EventHandler { callback() }
    }
}
