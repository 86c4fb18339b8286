/*
 * Reacts to installation events without showing progress: progress updates are ignored, a failure
 * opens an error dialog with the exception, and completion exits the process with status zero.
 */
package ru.ralnerix.launcher.installer

import ru.ralnerix.launcher.common.client.ClientCore
import kotlin.system.exitProcess

object DummyListener : InstallationListener {
    override fun setProgress(hint: String, progress: Double) {}

    override fun onException(e: Exception) {
        ClientCore.showErrorDialog("Не получилось установить EXBO Launcher.\n Свяжитесь с администрацией", e)
    }

    override fun onCompleted() {
       exitProcess(0)
    }
}
