/*
 * A predicate that keeps only regular files, as File.isFile reports them.
 */
package ru.ralnerix.launcher.client.download

import java.io.File

internal object IsFileFilter : (File) -> Boolean {
    override fun invoke(file: File): Boolean = file.isFile
}
