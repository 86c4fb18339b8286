/*
 * SpinClient that update tasks register per id and poll between steps.
 */
package ru.ralnerix.launcher.client.download

class FilesPreparer(info: DownloadingClientInfo) : SpinClient(info)
