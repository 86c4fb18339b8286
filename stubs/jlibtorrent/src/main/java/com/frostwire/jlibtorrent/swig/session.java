/*
 * Stands in for com.frostwire.jlibtorrent.swig (the launcher calls it; no registry serves its native
 * library): the torrent session, handed on to libtorrent4j's.
 */
package com.frostwire.jlibtorrent.swig;

public class session {
    private final org.libtorrent4j.swig.session session;

    public session(org.libtorrent4j.swig.session session) {
        this.session = session;
    }

    public torrent_handle_vector get_torrents() {
        return new torrent_handle_vector(session.get_torrents());
    }

    public void remove_torrent(torrent_handle handle) {
        session.remove_torrent(handle.swig());
    }

    public torrent_handle add_torrent(add_torrent_params params, error_code ec) {
        return new torrent_handle(session.add_torrent(params.swig(), ec));
    }
}
