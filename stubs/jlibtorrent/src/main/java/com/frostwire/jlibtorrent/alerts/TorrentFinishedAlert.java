/*
 * Stands in for com.frostwire.jlibtorrent (the launcher calls it; no registry serves its native
 * library): a torrent has everything it wants, built from libtorrent4j's alert.
 */
package com.frostwire.jlibtorrent.alerts;

public final class TorrentFinishedAlert extends TorrentAlert<org.libtorrent4j.alerts.TorrentFinishedAlert> {

    TorrentFinishedAlert(org.libtorrent4j.alerts.TorrentFinishedAlert alert) {
        super(alert);
    }
}
