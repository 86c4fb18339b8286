package ru.ralnerix.launcher.client.controller.main

import ru.ralnerix.launcher.client.controller.managment.SubController
import ru.ralnerix.launcher.client.download.DownloadManager
import ru.ralnerix.launcher.client.misc.LangManager

/**
 * Asks before another client is started while one is downloading: only one client downloads at a
 * time, so going on stops the others.
 */
class DownloadWarnSubController(private val main: MainController) : SubController<Unit>() {

    /**
     * starter runs only on confirm, after every client DownloadManager knows has been stopped.
     * Cancel does nothing.
     */
    fun openDialog(starter: () -> Unit) {
        main.showDialog(LangManager["main.modal.download_warn.title"], LangManager["main.modal.download_warn.desc"],
            LangManager["main.modal.download_warn.confirm"], LangManager["main.modal.download_warn.cancel"], {
                DownloadManager.allClients().forEach { it.stop() }
                starter()
            })
    }
}
