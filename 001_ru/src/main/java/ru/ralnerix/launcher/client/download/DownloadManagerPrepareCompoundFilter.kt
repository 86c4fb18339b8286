/*
 * Predicate that rejects any file whose name ends in "parts" or whose root-relative path is
 * exactly listed in softExclusions, and accepts everything else.
 */
package ru.ralnerix.launcher.client.download

import java.io.File
import kotlin.io.invariantSeparatorsPath
import kotlin.io.relativeTo

internal class DownloadManagerPrepareCompoundFilter(
        private val softExclusions: Set<String>,
        private val root: File
) : (File) -> Boolean {
    override fun invoke(file: File): Boolean {
        if (file.name.endsWith("parts")) return false
        // The path is compared with "/" separators on every OS, so exclusion entries must be
        // written with forward slashes to match.
        if (file.relativeTo(root).invariantSeparatorsPath in softExclusions) return false
        if (file.isDirectory && file.name == "parts") return false
        return true
    }

}
