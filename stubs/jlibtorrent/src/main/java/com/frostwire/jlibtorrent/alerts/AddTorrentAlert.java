/*
 * Stands in for com.frostwire.jlibtorrent (the launcher calls it; no registry serves its native
 * library): a torrent has been added, built from libtorrent4j's alert.
 */
package com.frostwire.jlibtorrent.alerts;

public final class AddTorrentAlert extends TorrentAlert<org.libtorrent4j.alerts.AddTorrentAlert> {

    AddTorrentAlert(org.libtorrent4j.alerts.AddTorrentAlert alert) {
        super(alert);
    }
}
