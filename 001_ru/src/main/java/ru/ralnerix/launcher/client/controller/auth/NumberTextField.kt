/*
 * Accepts only digits: typed or pasted text is rejected whole unless every character is 0-9. An
 * empty string matches, so deleting still works.
 */
package ru.ralnerix.launcher.client.controller.auth

import javafx.scene.control.TextField

class NumberTextField : TextField() {
    override fun replaceText(start: Int, end: Int, text: String) {
        if (validate(text)) {
            super.replaceText(start, end, text)
        }
    }

    override fun replaceSelection(text: String) {
        if (validate(text)) {
            super.replaceSelection(text)
        }
    }

    private fun validate(text: String): Boolean {
        return text.matches(Regex("[0-9]*"))
    }
}
