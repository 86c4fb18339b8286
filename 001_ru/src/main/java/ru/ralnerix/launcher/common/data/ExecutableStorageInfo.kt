/*
 * Pairs a version string with its file entries and optional run arguments.
 */
package ru.ralnerix.launcher.common.data

data class ExecutableStorageInfo @JvmOverloads constructor(val version: String, val files: Array<FileEntry>, val runArgs: Array<String>? = null)
