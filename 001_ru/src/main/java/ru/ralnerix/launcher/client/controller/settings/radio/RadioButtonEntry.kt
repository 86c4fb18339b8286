package ru.ralnerix.launcher.client.controller.settings.radio

import ru.ralnerix.launcher.client.controller.settings.SettingsEntryBase

/**
 * One choice of several; the value is the index of the chosen option.
 */
class RadioButtonEntry(private val options: List<String>, default: Int) : SettingsEntryBase<Int>("/assets/fxml/radio_button_entry.fxml", default) {

    /**
     * The buttons are built from the same options list, so the controller's indices line up with
     * the range that read checks.
     */
    override fun preProcess(controller: Any) {
        (controller as RadioButtonController).options(options)
    }

    /**
     * A stored number is taken as the index; other values and indices out of range are ignored.
     */
    override fun read(value: Any) {
        val index = (value as? Number)?.toInt() ?: return
        if (index in options.indices) this.value = index
    }
}
