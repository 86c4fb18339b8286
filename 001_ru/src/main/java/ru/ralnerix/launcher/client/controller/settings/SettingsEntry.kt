/*
 * A setting builds its captioned node and converts its value to and from Any.
 */
package ru.ralnerix.launcher.client.controller.settings

import javafx.scene.Node

abstract class SettingsEntry {
    abstract fun getNode(caption: String): Node
    abstract fun write(): Any
    abstract fun read(value: Any)
}
