/*
 * Declares native calls for registry strings, process and language lists and a hardware id, and
 * loads the two native libraries once, on first use of the object.
 */
package ru.ralnerix.launcher.client

import ru.ralnerix.launcher.common.util.hexo

object Native {
    @JvmStatic
    external fun writeRegString(key: String, name: String?, value: String?)
    @JvmStatic
    external fun readRegString(key: String, name: String?): String?
    @JvmStatic
    external fun deleteRegKey(key: String, name: String?)
    @JvmStatic
    external fun enumProcesses(): Array<String>
    @JvmStatic
    external fun getLangId(): Array<String>

    var libraryLoaded = false

    private external fun getHWID(): ByteArray

    val hwid: String
        get() = if (libraryLoaded) getHWID().hexo else ""

    init {
        try {
            System.loadLibrary("jmt")
            System.loadLibrary("registry")
            // This is reached only if both loads succeed, so hwid calls native code only then.
            libraryLoaded = true
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}
