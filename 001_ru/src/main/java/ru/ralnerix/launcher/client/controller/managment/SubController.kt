/*
 * Base for sub-controllers that hold optional view data and a stage, with lifecycle hooks that do
 * nothing unless overridden.
 */
package ru.ralnerix.launcher.client.controller.managment

import javafx.stage.Stage

abstract class SubController<ViewData> {

    var data: ViewData? = null
    var stage: Stage? = null

    open fun onStart() {}

    open fun onAppear() {}

    open fun onResize() {}

    open fun onDisappear() {}
}
