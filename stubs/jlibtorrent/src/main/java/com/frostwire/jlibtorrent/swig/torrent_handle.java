/*
 * Stands in for com.frostwire.jlibtorrent.swig (the launcher calls it; no registry serves its native
 * library): a torrent in the session, handed on to libtorrent4j's.
 */
package com.frostwire.jlibtorrent.swig;

public class torrent_handle {
    private final org.libtorrent4j.swig.torrent_handle handle;
    // What holds the handle's native memory, kept alive as long as the handle is
    private final Object owner;

    public torrent_handle(org.libtorrent4j.swig.torrent_handle handle) {
        this(handle, null);
    }

    torrent_handle(org.libtorrent4j.swig.torrent_handle handle, Object owner) {
        this.handle = handle;
        this.owner = owner;
    }

    public org.libtorrent4j.swig.torrent_handle swig() {
        return handle;
    }

    public org.libtorrent4j.swig.torrent_info torrent_file_ptr() {
        return handle.torrent_file_ptr();
    }

    public void pause(pause_flags_t flags) {
        handle.pause(flags);
    }
}
