/*
 * Holds a typed setting value and builds its FXML view. getNode loads the FXML with LangManager as
 * the resource bundle and lets subclasses adjust the controller in preProcess. It then passes this
 * entry to a SettingsEntryControllerBase controller as its value delegate, so the controller and
 * the entry share one value. onUpdate registers a listener and calls it at once with the current
 * value.
 */
package ru.ralnerix.launcher.client.controller.settings

import javafx.fxml.FXMLLoader
import javafx.scene.Node

import ru.ralnerix.launcher.client.misc.LangManager

abstract class SettingsEntryBase<T: Any>(private val fxmlName: String, default: T) : SettingsEntry(),
        ValueDelegate<T> {

    final override var value = default
        set(newValue) {
            // The listener runs before the field is assigned, and only when the new value differs
            // by equals.
            if (field != newValue) updateListener?.invoke(newValue)
            field = newValue
        }

    override fun write(): Any = value

    override fun getNode(caption: String): Node {
        val loader = FXMLLoader(SettingsEntryBase::class.java.getResource(fxmlName))
        loader.resources = LangManager
        loader.classLoader = SettingsEntryBase::class.java.classLoader
        val node: Node = loader.load()
        val controller: Any = loader.getController()
        preProcess(controller)
        if (controller is SettingsEntryControllerBase<*>) {
            val base = controller as SettingsEntryControllerBase<T>
            base.updateDelegate(this)
            base.caption(caption)
        }
        return node
    }

    protected open fun preProcess(controller: Any) {}

    private var updateListener: ((T) -> Unit)? = null

    fun onUpdate(block: (T) -> Unit): SettingsEntryBase<T> {
        updateListener = block
        block(value)
        return this
    }

}
