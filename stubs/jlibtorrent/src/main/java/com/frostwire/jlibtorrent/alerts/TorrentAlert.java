/*
 * Stands in for com.frostwire.jlibtorrent (the launcher calls it; no registry serves its native
 * library): an alert about one torrent, built from libtorrent4j's.
 */
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.TorrentHandle;
import com.frostwire.jlibtorrent.swig.torrent_handle;

public class TorrentAlert<T extends org.libtorrent4j.alerts.Alert<?>> extends AbstractAlert<T> {

    TorrentAlert(T alert) {
        super(alert);
    }

    public TorrentHandle handle() {
        return new TorrentHandle(new torrent_handle(((org.libtorrent4j.alerts.TorrentAlert<?>) alert).handle().swig()));
    }

    public String torrentName() {
        return ((org.libtorrent4j.alerts.TorrentAlert<?>) alert).torrentName();
    }
}
