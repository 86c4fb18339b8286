/*
 * Backs a radio settings entry: a label over a column of buttons sharing one toggle group, where
 * the entry's value is the chosen button's index. options builds the buttons, each writing its
 * index on click, and onValueUpdate selects the button at the stored index.
 */
package ru.ralnerix.launcher.client.controller.settings.radio

import javafx.fxml.FXML
import javafx.scene.control.Label
import javafx.scene.control.RadioButton
import javafx.scene.control.ToggleGroup
import javafx.scene.layout.VBox
import ru.ralnerix.launcher.client.controller.settings.SettingsEntryControllerBase

class RadioButtonController : SettingsEntryControllerBase<Int>() {

    @FXML
    private lateinit var label: Label

    @FXML
    private lateinit var buttons: VBox

    private val group = ToggleGroup()

    fun options(options: List<String>) {
        buttons.children.setAll(options.mapIndexed { index, option ->
            RadioButton(option).apply {
                toggleGroup = group
                styleClass.add("settings-radio")
                setOnAction { valueDelegate.value = index }
            }
        })
    }

    override fun caption(caption: String) {
        label.text = caption
    }

    override fun onValueUpdate() {
        // getOrNull keeps an index with no button from throwing.
        group.selectToggle(group.toggles.getOrNull(valueDelegate.value))
    }
}
