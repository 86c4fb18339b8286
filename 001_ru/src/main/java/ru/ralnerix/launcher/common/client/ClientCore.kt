/*
 * Process-wide launcher settings and Windows helpers: values come from system properties first,
 * then the bundled config.properties, and registry writes go through the reg command.
 */
package ru.ralnerix.launcher.common.client

import java.io.File
import java.util.Properties

import javax.swing.JOptionPane

object ClientCore {

    const val EXBO_ROOT = "Software\\EXBO"
    private const val LAUNCHER_ROOT_KEY = "root"

    /**
     * X64 when the ProgramFiles(x86) variable exists, unless the force-86 property is exactly
     * "true".
     */
    val arch = if (System.getenv("ProgramFiles(x86)") != null && System.getProperty("force-86") != "true") SystemArch.X64 else SystemArch.X86

    private val properties: Properties = Properties().apply { ClientCore::class.java.getResourceAsStream("/config.properties").use { load(it) } }
    /**
     * With neither the property nor the config entry present, !! throws and ClientCore fails to
     * initialise.
     */
    val backendAddress: String = System.getProperty("backend_address") ?: properties.getProperty("backend_address")!!

    val version = System.getProperty("version") ?: properties.getProperty("version") ?: "dev"

    /**
     * The network lookup service DownloadManager asks whether the connection is mobile.
     */
    val ipApiAddress: String = System.getProperty("ip_api_address") ?: properties.getProperty("ip_api_address") ?: "http://ip-api.com"

    val roamingFolder = File(System.getenv("APPDATA") ?: System.getProperty("user.home"))
    /**
     * Read once on first access, so a later setRoot is not reflected here.
     */
    val launcherRootOrNull: String? by lazy {
        WinRegistry.readString(WinRegistry.HKEY_CURRENT_USER, EXBO_ROOT, LAUNCHER_ROOT_KEY)
    }

    fun setRoot(root: String) {
        writeStringToRegistry(EXBO_ROOT, LAUNCHER_ROOT_KEY, root)
    }

    fun writeStringToRegistry(key: String, name: String,  value: String) {
        // Quotes the value for reg, then spins until the process has exited so the write is
        // finished on return.
        val process = ProcessBuilder("reg", "add", "HKCU\\$key", "/v", name , "/t" , "REG_SZ", "/f", "/d", "\"$value\"").inheritIO().start()
        while (true) if (!process.isAlive) break
    }

    fun writeDwordToRegistry(key: String, name: String, value: Int) {
        val process = Runtime.getRuntime().exec("reg add HKCU\\$key /v $name /t REG_DWORD /f /d $value")
        while (true) if (!process.isAlive) break
    }


    fun showErrorDialog(message: String, exception: Throwable? = null) {
        // With an exception, adds its text and one "at" line per stack frame after a blank line.
        val exceptionStr = if (exception == null) "" else buildString {
            append("\n\n")
            append(exception.toString())
            exception.stackTrace.forEach { append("\n\tat $it") }
        }
        JOptionPane.showMessageDialog(null, "$message $exceptionStr", "EXBO Launcher", JOptionPane.ERROR_MESSAGE)
    }

}
