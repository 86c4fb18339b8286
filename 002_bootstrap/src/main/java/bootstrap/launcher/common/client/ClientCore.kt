/*
 * Holds launcher-wide settings that are read first from JVM system properties and then from the
 * bundled common_config.properties resource. It derives the per-user data directory and the
 * registry path from the chosen realm, and writes string or DWORD values under HKEY_CURRENT_USER
 * by running reg.exe. It also shows an error dialog that can include a stack trace.
 */
package bootstrap.launcher.common.client

import java.io.File
import java.util.Properties
import javax.swing.JOptionPane

object ClientCore {
    private val properties = Properties()

    init {
        // This block must stay above launcherRealm, backendAddress and version, because object
        // initializers run in declaration order and those fallbacks need the loaded properties.
        ClientCore::class.java.getResourceAsStream("/common_config.properties").use { properties.load(it) }
    }

    val realmBaseDir: File
        get() {
            // The getter runs on each access, so it can use roamingFolder even though that field
            // is declared later; realm RU gives "<roaming>\EXBO".
            return File(roamingFolder, launcherRealm.dirName)
        }

    enum class LauncherRealm(val dirName: String) {
        RU("EXBO"),
        GLOBAL("Exbo_East")
    }

    /**
     * A system property overrides the file. If neither source has the key, !! throws; if the value
     * is not exactly an enum constant name, valueOf throws. Either failure stops the object from
     * initializing.
     */
    val launcherRealm: LauncherRealm = LauncherRealm.valueOf(System.getProperty("launcher_realm") ?: properties.getProperty("launcher_realm")!!)
    val backendAddress = System.getProperty("backend_address") ?: properties.getProperty("backend_address")!!
    /**
     * Unlike realm and backend, a missing version falls back to "dev" instead of failing.
     */
    val version = System.getProperty("version") ?: properties.getProperty("version") ?: "dev"

    private const val LAUNCHER_ROOT_KEY = "root"

    /**
     * Without APPDATA, for example on a non-Windows system, the user home directory is used.
     */
    val roamingFolder = System.getenv("APPDATA")?.let { File(it) } ?: File(System.getProperty("user.home"))
    @JvmField
    val EXBO_ROOT = "Software\\${launcherRealm.dirName}"

    fun setRoot(root: String) {
        writeStringToRegistry(EXBO_ROOT, LAUNCHER_ROOT_KEY, root)
    }

    val launcherRootOrNull: String? by lazy { WinRegistry.readString(WinRegistry.HKEY_CURRENT_USER, ClientCore.EXBO_ROOT, LAUNCHER_ROOT_KEY) }

    fun writeStringToRegistry(key: String, name: String, value: String) {
        // The value is wrapped in quotes, and /f overwrites an existing entry without a prompt.
        val proc = ProcessBuilder("reg", "add", "HKCU\\$key", "/v", name, "/t", "REG_SZ", "/f", "/d", "\"$value\"")
            .inheritIO()
            .start()
        // Spin until reg.exe has finished
        while (proc.isAlive) Unit
    }

    fun writeDwordToRegistry(key: String, name: String, value: Int) {
        val proc = Runtime.getRuntime().exec("reg add HKCU\\$key /v $name /t REG_DWORD /f /d $value")
        // Spin until reg.exe has finished
        while (proc.isAlive) Unit
    }

    fun showErrorDialog(message: String, exception: Throwable? = null) {
        var exceptionStr = ""
        if (exception != null) {
            // The builder adds the exception text and then one "at" line for each stack frame.
            exceptionStr = buildString {
                append("\n\n")
                append(exception.toString())
                for (ste in exception.stackTrace) {
                    this.append("\n\tat ")
                    this.append(ste)
                }
            }
        }
        JOptionPane.showMessageDialog(null, "$message $exceptionStr", "EXBO Launcher", JOptionPane.ERROR_MESSAGE)
    }

    /**
     * The result is X64 only when the ProgramFiles(x86) variable exists and the force-86 property
     * is not "true".
     */
    val arch = if (System.getenv("ProgramFiles(x86)") != null && System.getProperty("force-86") != "true") SystemArch.X64 else SystemArch.X86
}
