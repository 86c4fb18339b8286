/*
 * Stands in for com.frostwire.jlibtorrent (the launcher calls it; no registry serves its native
 * library): a torrent's resume data has been rejected, built from libtorrent4j's alert.
 */
package com.frostwire.jlibtorrent.alerts;

public final class FastresumeRejectedAlert extends TorrentAlert<org.libtorrent4j.alerts.FastresumeRejectedAlert> {

    FastresumeRejectedAlert(org.libtorrent4j.alerts.FastresumeRejectedAlert alert) {
        super(alert);
    }

    public org.libtorrent4j.Operation operation() {
        return alert.operation();
    }

    public org.libtorrent4j.swig.error_code error() {
        return alert.swig().getError();
    }

    public String filePath() {
        return alert.filePath();
    }
}
