/*
 * Stands in for com.frostwire.jlibtorrent (the launcher calls it; no registry serves its native
 * library): how a torrent is added to the session, handed on to libtorrent4j's.
 */
package com.frostwire.jlibtorrent;

import com.frostwire.jlibtorrent.swig.add_torrent_params;
import org.libtorrent4j.swig.torrent_flags_t;

public final class AddTorrentParams {
    static {
        NativeLoader.load();
    }

    private final add_torrent_params params;
    private final org.libtorrent4j.AddTorrentParams wrapped;

    public AddTorrentParams(add_torrent_params params) {
        this.params = params;
        this.wrapped = new org.libtorrent4j.AddTorrentParams(params.swig());
    }

    public add_torrent_params swig() {
        return params;
    }

    public void filePriorities(Priority[] priorities) {
        org.libtorrent4j.Priority[] converted = new org.libtorrent4j.Priority[priorities.length];
        for (int i = 0; i < priorities.length; i++) converted[i] = priorities[i].swig();
        wrapped.filePriorities(converted);
    }

    public void torrentInfo(TorrentInfo info) {
        wrapped.setTorrentInfo(info.info);
    }

    public torrent_flags_t flags() {
        return wrapped.getFlags();
    }

    public void flags(torrent_flags_t flags) {
        wrapped.setFlags(flags);
    }

    public void savePath(String path) {
        wrapped.setSavePath(path);
    }
}
