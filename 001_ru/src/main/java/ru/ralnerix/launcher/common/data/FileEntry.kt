/*
 * Records one file's name, hash string and Int size.
 */
package ru.ralnerix.launcher.common.data

data class FileEntry(val name: String, val hash: String, val size: Int)
