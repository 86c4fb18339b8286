/*
 * Sealed base for download clients that holds their info and their pause, resume and stop
 * controls.
 */
package ru.ralnerix.launcher.client.download

sealed class DownloadingClient(val info: DownloadingClientInfo) {

    abstract fun pause()

    abstract fun resume()

    abstract fun stop()

}
