/*
 * Stands in for com.frostwire.jlibtorrent (the launcher calls it; no registry serves its native
 * library): a torrent's files have been checked, built from libtorrent4j's alert.
 */
package com.frostwire.jlibtorrent.alerts;

public final class TorrentCheckedAlert extends TorrentAlert<org.libtorrent4j.alerts.TorrentCheckedAlert> {

    TorrentCheckedAlert(org.libtorrent4j.alerts.TorrentCheckedAlert alert) {
        super(alert);
    }
}
