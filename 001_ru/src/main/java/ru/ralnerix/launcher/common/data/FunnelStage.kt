/*
 * Names five stages in declaration order, from launcher opened to server connected.
 */
package ru.ralnerix.launcher.common.data

enum class FunnelStage {
    LAUNCHER_OPENED,
    PLAYER_LOGINED,
    CLIENT_DOWNLOADED,
    CLIENT_LAUNCHED,
    CONNECTED_TO_SERVER
}
