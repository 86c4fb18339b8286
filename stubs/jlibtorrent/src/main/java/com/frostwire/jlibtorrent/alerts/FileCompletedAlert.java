/*
 * Stands in for com.frostwire.jlibtorrent (the launcher calls it; no registry serves its native
 * library): a file of a torrent is complete, built from libtorrent4j's alert.
 */
package com.frostwire.jlibtorrent.alerts;

public final class FileCompletedAlert extends TorrentAlert<org.libtorrent4j.alerts.FileCompletedAlert> {

    FileCompletedAlert(org.libtorrent4j.alerts.FileCompletedAlert alert) {
        super(alert);
    }

    public int index() {
        return alert.index();
    }
}
