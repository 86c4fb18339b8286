/*
 * Double settings entry for the bar layout. preProcess hands the description function to its
 * ProgressionController, and read ignores stored values that are not Double.
 */
package ru.ralnerix.launcher.client.controller.settings.progression

import ru.ralnerix.launcher.client.controller.settings.SettingsEntryBase

class ProgressionEntry(initialValue: Double, private val desc: (Double) -> String) : SettingsEntryBase<Double>("/assets/fxml/progression_entry.fxml", initialValue) {

    override fun preProcess(controller: Any) {
        (controller as ProgressionController).descProvider = desc
    }

    override fun read(value: Any) {
        this.value = value as? Double ?: return
    }
}
