/*
 * Describes one server entry offered by the launcher: captions, a ping target, exclusion and
 * description arrays, image strings, an optional run command and server info, total size, version
 * and online counters. equals and hashCode are written by hand so that the array fields count by
 * content, and both use the same set of fields.
 */
package ru.ralnerix.launcher.common.data

data class ClientServerEntry @JvmOverloads constructor(val id: String, val caption: String, val pingTarget: String, val exclusions: Array<String>, val runCommand: String? = null, val background: String, val icon: String,  val desc: Array<String>, val totalSize: Long, val info: ServerInfo? = null, val version: String, val onlineMax: Int, val onlineCurrent: Int) {

    // Arrays are compared by content; version and online counters take no part in equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // A null other gives false here, and after this check the cast below cannot fail.
        if (javaClass != other?.javaClass) return false

        other as ClientServerEntry

        if (id != other.id) return false
        if (caption != other.caption) return false
        if (pingTarget != other.pingTarget) return false
        if (!exclusions.contentEquals(other.exclusions)) return false
        if (runCommand != other.runCommand) return false
        if (background != other.background) return false
        if (icon != other.icon) return false
        if (!desc.contentEquals(other.desc)) return false
        if (totalSize != other.totalSize) return false
        if (info != other.info) return false

        return true
    }

    /**
     * This mixes in exactly the fields equals compares, so equal entries hash alike. Entries
     * differing only in version or online counts act as the same key in hash sets and maps.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + caption.hashCode()
        result = 31 * result + pingTarget.hashCode()
        result = 31 * result + exclusions.contentHashCode()
        // A null run command adds 0.
        result = 31 * result + (runCommand?.hashCode() ?: 0)
        result = 31 * result + background.hashCode()
        result = 31 * result + icon.hashCode()
        result = 31 * result + desc.contentHashCode()
        result = 31 * result + totalSize.hashCode()
        result = 31 * result + (info?.hashCode() ?: 0)
        return result
    }
}
