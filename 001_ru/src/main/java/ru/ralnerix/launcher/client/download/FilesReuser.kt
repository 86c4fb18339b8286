/*
 * SpinClient subtype that adds nothing beyond forwarding its info.
 */
package ru.ralnerix.launcher.client.download

@Suppress("unused")
class FilesReuser(info: DownloadingClientInfo) : SpinClient(info)
