/*
 * Int settings entry using the numeric layout; read keeps the current value unless the stored one
 * is an Int.
 */
package ru.ralnerix.launcher.client.controller.settings.numeric

import ru.ralnerix.launcher.client.controller.settings.SettingsEntryBase

class NumericEntry(initialValue: Int) : SettingsEntryBase<Int>("/assets/fxml/numeric_entry.fxml", initialValue) {
    override fun read(value: Any) {
        this.value = value as? Int ?: return
    }
}
