/*
 * Boolean settings entry using the check box layout; read keeps the current value when the stored
 * one is not a Boolean.
 */
package ru.ralnerix.launcher.client.controller.settings.checkBox

import ru.ralnerix.launcher.client.controller.settings.SettingsEntryBase

open class CheckBoxEntry(initialValue: Boolean) : SettingsEntryBase<Boolean>("/assets/fxml/check_box_entry.fxml", initialValue) {

    override fun read(value: Any) {
        this.value = value as? Boolean ?: return
    }
}
