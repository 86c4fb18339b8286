/*
 * Stands in for com.frostwire.jlibtorrent.swig (the launcher calls it; no registry serves its native
 * library): the session's torrents, handed on to libtorrent4j's.
 */
package com.frostwire.jlibtorrent.swig;

public class torrent_handle_vector {
    private final org.libtorrent4j.swig.torrent_handle_vector handles;

    public torrent_handle_vector(org.libtorrent4j.swig.torrent_handle_vector handles) {
        this.handles = handles;
    }

    public long size() {
        return handles.size();
    }

    public torrent_handle get(int index) {
        return new torrent_handle(handles.get(index), handles);
    }
}
