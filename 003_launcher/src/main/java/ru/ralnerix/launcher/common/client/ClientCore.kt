/*
 * Holds launcher-wide settings that are read once when the object is first used, with system
 * properties taking priority over the bundled /config.properties. The launcher root is looked up
 * lazily, and helpers write string or DWORD values under HKCU with the reg tool or show an error
 * dialog with an optional stack trace.
 */
package ru.ralnerix.launcher.common.client

import java.io.File
import java.util.Properties
import javax.swing.JOptionPane

object ClientCore {

    const val EXBO_ROOT = "Software\\EXBO"
    private const val LAUNCHER_ROOT_KEY = "root"

    /**
     * X64 is chosen only when the ProgramFiles(x86) variable exists and the force-86 property is
     * not "true".
     */
    val arch = if (System.getenv("ProgramFiles(x86)") == null || System.getProperty("force-86") == "true") SystemArch.X86 else SystemArch.X64
    private val properties = Properties().also {
        ClientCore::class.java.getResourceAsStream("/config.properties").use(it::load)
    }
    /**
     * If neither source has a backend address, object initialization throws, so the first access
     * to ClientCore fails.
     */
    val backendAddress = System.getProperty("backend_address") ?: properties.getProperty("backend_address") ?: throw NullPointerException()
    val version = System.getProperty("version") ?: properties.getProperty("version") ?: "dev"
    val roamingFolder = System.getenv("APPDATA")?.let(::File) ?: File(System.getProperty("user.home"))
    /**
     * Computed on first access and then cached for the life of the process.
     */
    val launcherRootOrNull by lazy(::findLauncherRoot)

    fun setRoot(root: String) {
        writeStringToRegistry(EXBO_ROOT, LAUNCHER_ROOT_KEY, root)
    }

    fun writeStringToRegistry(key: String, name: String, value: String) {
        // The value is wrapped in quotes, and /f overwrites an existing value without prompting;
        // the method returns only after reg exits.
        val process = ProcessBuilder("reg", "add", "HKCU\\$key", "/v", name, "/t", "REG_SZ", "/f", "/d", "\"$value\"")
            .inheritIO()
            .start()
        // busy-wait until reg exits
        while (process.isAlive) {

        }
    }

    fun writeDwordToRegistry(key: String, name: String, value: Int) {
        val process = Runtime.getRuntime().exec("reg add HKCU\\$key /v $name /t REG_DWORD /f /d $value")
        // busy-wait until reg exits
        while (process.isAlive) {
        }
    }

    fun showErrorDialog(message: String, exception: Throwable? = null) {
        // Without an exception this stays empty; otherwise the exception text follows a blank
        // line, with one tab-indented frame per line.
        val stacktrace = if (exception == null) "" else "\n\n${
            buildString {
                append(exception.toString())
                for (ste in exception.stackTrace) {
                    append("\n\tat ").append(ste)
                }
            }
        }"
        JOptionPane.showMessageDialog(null, "$message $stacktrace", "Acme Launcher", JOptionPane.ERROR_MESSAGE)
    }


}
