/*
 * Callbacks for reporting installation progress with a hint text, a failure, and completion.
 */
package ru.ralnerix.launcher.installer

interface InstallationListener {
    fun setProgress(hint: String, progress: Double)

    fun onException(e: Exception)

    fun onCompleted()

}
