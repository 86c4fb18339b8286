/*
 * Stands in for com.frostwire.jlibtorrent (the launcher calls it; no registry serves its native
 * library): a torrent's state has changed, built from libtorrent4j's alert.
 */
package com.frostwire.jlibtorrent.alerts;

public final class StateChangedAlert extends TorrentAlert<org.libtorrent4j.alerts.StateChangedAlert> {

    StateChangedAlert(org.libtorrent4j.alerts.StateChangedAlert alert) {
        super(alert);
    }

    public org.libtorrent4j.TorrentStatus.State getState() {
        return alert.getState();
    }

    public org.libtorrent4j.TorrentStatus.State getPrevState() {
        return alert.getPrevState();
    }
}
