package ru.ralnerix.launcher.client.controller.main

import javafx.application.Platform
import ru.ralnerix.launcher.client.controller.managment.SubController
import ru.ralnerix.launcher.client.misc.LangManager

/**
 * Tells the user about a failure in a dialog over the main window.
 */
class ExceptionSubController(private val main: MainController) : SubController<Unit>() {

    /**
     * May be called from any thread.
     */
    fun appear(title: String, desc: String) {
        // Called off the FX thread, the call is reposted to it, because the dialog changes the
        // scene graph.
        if (!Platform.isFxApplicationThread()) return Platform.runLater { appear(title, desc) }
        main.showDialog(title, desc, LangManager["main.modal.exception.ok"], null, {})
    }
}
