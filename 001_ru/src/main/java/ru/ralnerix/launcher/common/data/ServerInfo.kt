/*
 * Immutable value of eight strings: news link and API, social channels and logo.
 */
package ru.ralnerix.launcher.common.data

data class ServerInfo(
    val newsLink: String,
    val newsApi: String,
    val instagram: String,
    val vk: String,
    val twitch: String,
    val discord: String,
    val youtube: String,
    val logo: String
)
