/*
 * Backs a labeled text field that edits a non-negative Int setting. A key filter drops typed
 * non-digits before the key-typed handler runs. That handler then parses the whole field into
 * valueDelegate after each keystroke, and a focus listener tidies the text. onValueUpdate writes
 * an outside value back as text.
 */
package ru.ralnerix.launcher.client.controller.settings.numeric

import javafx.fxml.FXML
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.input.KeyEvent
import ru.ralnerix.launcher.client.controller.settings.SettingsEntryControllerBase

class NumericController : SettingsEntryControllerBase<Int>() {

    @FXML
    private lateinit var label: Label
    @FXML
    private lateinit var input: TextField

    @FXML
    fun initialize() {

        // Lets only single digit characters through
        input.addEventFilter(KeyEvent.KEY_TYPED) {

            // Events with an empty or multi-character string are rejected along with non-digits,
            // so only one digit per event gets through.
            if (it.character.length != 1 || it.character[0] !in '0'..'9') {
                it.consume()
            }
        }

        input.setOnKeyTyped {
            val text = input.text
            // A field emptied by deleting every digit stores 0 rather than leaving the previous
            // value.
            if (text.isNotEmpty()) {
                // Digits past the Int range store the largest Int.
                val value = text.toIntOrNull() ?: Int.MAX_VALUE
                valueDelegate.value = value

            } else {
                valueDelegate.value = 0
            }
        }

        // Drops leading zeros when the focus changes, leaving "0" for an empty field
        input.focusedProperty().addListener { _, old, b ->
            if (old != b) {
                input.text = input.text.trimStart('0')
                if (input.text.isEmpty()) {
                    input.text = "0"
                }
            }
        }
    }

    override fun caption(caption: String) {
        label.text = caption
    }

    /**
     * An outside value replaces the whole text, so any typing in progress is overwritten.
     */
    override fun onValueUpdate() {
        input.text = valueDelegate.value.toString()
    }
}
