/*
 * Stands in for com.frostwire.jlibtorrent (the launcher calls it; no registry serves its native
 * library): a torrent has been removed, built from libtorrent4j's alert.
 */
package com.frostwire.jlibtorrent.alerts;

public final class TorrentRemovedAlert extends TorrentAlert<org.libtorrent4j.alerts.TorrentRemovedAlert> {

    TorrentRemovedAlert(org.libtorrent4j.alerts.TorrentRemovedAlert alert) {
        super(alert);
    }
}
