package ru.ralnerix.launcher.common.client

/**
 * Reads the Windows registry through the `reg query` command, the same way ClientCore writes it
 * with `reg add`.
 */
object WinRegistry {
    const val HKEY_CURRENT_USER = -2147483647
    const val HKEY_LOCAL_MACHINE = -2147483646

    /**
     * The value's text, or null when the value is absent or `reg` cannot be run.
     */
    fun readString(hkey: Int, key: String, valueName: String): String? {
        val root = if (hkey == HKEY_LOCAL_MACHINE) "HKLM" else "HKCU"
        return try {
            val process = ProcessBuilder("reg", "query", "$root\\$key", "/v", valueName)
                .redirectErrorStream(true)
                .start()
            val lines = process.inputStream.bufferedReader().readLines()
            // reg exits nonzero when the key or value is missing, and that case is reported as
            // null.
            if (process.waitFor() != 0) return null
            // A value line reads "    <name>    <type>    <value>"
            lines.firstNotNullOfOrNull { line ->
                val parts = line.trimStart().split("    ", limit = 3)
                // Names are compared without case, as registry names are. The split limit of 3
                // keeps any four-space runs inside the value itself.
                if (parts.size == 3 && parts[0].equals(valueName, true) && parts[1].startsWith("REG_")) parts[2] else null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
