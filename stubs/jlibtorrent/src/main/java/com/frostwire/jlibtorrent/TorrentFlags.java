/*
 * Stands in for com.frostwire.jlibtorrent (the launcher calls it; no registry serves its native
 * library): a torrent's flags, handed on to libtorrent4j's.
 */
package com.frostwire.jlibtorrent;

public final class TorrentFlags {
    static {
        NativeLoader.load();
    }

    /**
     * This stub defines only AUTO_MANAGED, unlike jlibtorrent, which also has SEED_MODE, PAUSED
     * and the other flags.
     */
    public static final org.libtorrent4j.swig.torrent_flags_t AUTO_MANAGED = org.libtorrent4j.TorrentFlags.AUTO_MANAGED;

    private TorrentFlags() {
    }
}
