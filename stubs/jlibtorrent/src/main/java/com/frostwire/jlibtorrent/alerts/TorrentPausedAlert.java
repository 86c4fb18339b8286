/*
 * Stands in for com.frostwire.jlibtorrent (the launcher calls it; no registry serves its native
 * library): a torrent has been paused, built from libtorrent4j's alert.
 */
package com.frostwire.jlibtorrent.alerts;

public final class TorrentPausedAlert extends TorrentAlert<org.libtorrent4j.alerts.TorrentPausedAlert> {

    TorrentPausedAlert(org.libtorrent4j.alerts.TorrentPausedAlert alert) {
        super(alert);
    }
}
