/*
 * Pairs a total size with an array of file entries. equals and hashCode are written by hand so the
 * array is compared element by element, using FileEntry's own data-class equality.
 */
package ru.ralnerix.launcher.common.data

data class ServerFiles(val totalSize: Int, val entries: Array<FileEntry>) {

    // Entries are compared by content
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ServerFiles

        if (totalSize != other.totalSize) return false
        if (!entries.contentEquals(other.entries)) return false

        return true
    }

    override fun hashCode(): Int {
        // Starts from totalSize and folds in the array's content hash, matching equals so equal
        // instances hash alike.
        var result = totalSize
        result = 31 * result + entries.contentHashCode()
        return result
    }
}
