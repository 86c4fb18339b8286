/*
 * Stands in for com.frostwire.jlibtorrent (the launcher calls it; no registry serves its native
 * library): a torrent's periodic status, built from one entry of libtorrent4j's state update alert.
 */
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.TorrentHandle;
import com.frostwire.jlibtorrent.swig.torrent_handle;
import org.libtorrent4j.TorrentStatus;
import org.libtorrent4j.alerts.StateUpdateAlert;

public final class StatsAlert extends TorrentAlert<StateUpdateAlert> {
    private final TorrentStatus status;

    StatsAlert(StateUpdateAlert alert, TorrentStatus status) {
        super(alert);
        this.status = status;
    }

    @Override
    public TorrentHandle handle() {
        return new TorrentHandle(new torrent_handle(status.swig().getHandle()));
    }

    @Override
    public String torrentName() {
        return status.name();
    }
}
