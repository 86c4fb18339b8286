/*
 * Base for setting view controllers. updateDelegate must run before valueDelegate is read, and it
 * refreshes the view at once through onValueUpdate.
 */
package ru.ralnerix.launcher.client.controller.settings

abstract class SettingsEntryControllerBase<T> {

    protected lateinit var valueDelegate: ValueDelegate<T>

    fun updateDelegate(delegate: ValueDelegate<T>) {
        valueDelegate = delegate
        onValueUpdate()
    }

    abstract fun onValueUpdate()
    abstract fun caption(caption: String)
}
