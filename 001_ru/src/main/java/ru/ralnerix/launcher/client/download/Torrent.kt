/*
 * Adapts a jlibtorrent download to the DownloadingClient controls: pause and resume act on the
 * TorrentHandle, which handleFetcher supplies anew on every access, while stop is handed to the
 * stopper callback.
 */
package ru.ralnerix.launcher.client.download

import com.frostwire.jlibtorrent.TorrentHandle
import com.frostwire.jlibtorrent.swig.pause_flags_t
import ru.ralnerix.torrent.meta.TorrentMeta

class Torrent : DownloadingClient {


    val handle: TorrentHandle get() = handleFetcher.invoke()
    var completed = false




    val meta: TorrentMeta
    private val handleFetcher: () -> TorrentHandle
    private val stopper: () -> Unit

    constructor(info: DownloadingClientInfo, meta: TorrentMeta, handleFetcher: () -> TorrentHandle, stopper: () -> Unit) : super(info) {
        this.meta = meta
        this.handleFetcher = handleFetcher
        this.stopper = stopper
    }

    override fun pause() {
        // Pauses with a default-constructed pause_flags_t.
        handle.swig().pause(pause_flags_t())
    }

    override fun resume() {
        handle.resume()
    }

    override fun stop() {
        stopper.invoke()
    }


}
