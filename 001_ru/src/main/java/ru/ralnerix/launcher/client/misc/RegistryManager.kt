package ru.ralnerix.launcher.client.misc

import java.io.File
import java.util.UUID
import ru.ralnerix.launcher.client.Native
import ru.ralnerix.launcher.common.client.ClientCore

/**
 * The launcher's own registry values, kept under the key ClientCore writes the root under.
 */
object RegistryManager {
    private const val ID_KEY = "LAUNCHER_ID"

    fun readString(name: String): String? = Native.readRegString(ClientCore.EXBO_ROOT, name)

    fun writeString(name: String, value: String) = Native.writeRegString(ClientCore.EXBO_ROOT, name, value)

    fun deleteKey(name: String) = Native.deleteRegKey(ClientCore.EXBO_ROOT, name)

    /**
     * A random id of this installation, made on first use and kept in the registry.
     */
    val id: String by lazy {
        // A new id is written only when none is stored, so later runs read the same one. Being
        // lazy, it is read at most once per run.
        readString(ID_KEY) ?: UUID.randomUUID().toString().also { writeString(ID_KEY, it) }
    }

    /**
     * The install root from the registry, else the folder above the working folder.
     */
    val launcherRoot: String
        get() = ClientCore.launcherRootOrNull ?: File("..").absoluteFile.normalize().path
}
