/*
 * Stands in for com.frostwire.jlibtorrent (the launcher calls it; no registry serves its native
 * library): a file of a torrent could not be read or written, built from libtorrent4j's alert.
 */
package com.frostwire.jlibtorrent.alerts;

public final class FileErrorAlert extends TorrentAlert<org.libtorrent4j.alerts.FileErrorAlert> {

    FileErrorAlert(org.libtorrent4j.alerts.FileErrorAlert alert) {
        super(alert);
    }

    public org.libtorrent4j.Operation operation() {
        return alert.operation();
    }

    public String filename() {
        return alert.filename();
    }
}
