/*
 * Describes one client: identifier, version, launch command, and current and maximum online
 * counts.
 */
package ru.ralnerix.launcher.common.data

data class ClientMetaEntry(
		val id: String,
		val version: String,
		val runCommand: String,
		val onlineCurrent: Int,
		val onlineMax: Int
)
