/*
 * Binds a labeled check box to a Boolean setting. Clicking the box or its label writes the new
 * state into valueDelegate, and onValueUpdate copies an outside value back onto the box.
 */
package ru.ralnerix.launcher.client.controller.settings.checkBox

import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.scene.control.CheckBox
import javafx.scene.control.Label
import ru.ralnerix.launcher.client.controller.settings.SettingsEntryControllerBase

class CheckBoxController : SettingsEntryControllerBase<Boolean>() {


    @FXML
    private lateinit var checkBox: CheckBox


    @FXML
    private lateinit var label: Label




    @FXML
    private fun initialize() {

        label.setOnMouseClicked {
            it.consume()
            // The label is a separate control, so its click toggles the box by hand; consume stops
            // the click from reaching parent nodes.
            val selected = !checkBox.isSelected
            checkBox.isSelected = selected
            valueDelegate.value = selected

        }
    }

    override fun caption(caption: String) {
        label.text = caption
    }

    @FXML
    private fun onSelected(event: ActionEvent) {
        valueDelegate.value = checkBox.isSelected
    }

    override fun onValueUpdate() {
        checkBox.isSelected = valueDelegate.value
    }
}
