/*
 * Stands in for com.frostwire.jlibtorrent (the launcher calls it; no registry serves its native
 * library): a torrent's resume data, built from libtorrent4j's alert.
 */
package com.frostwire.jlibtorrent.alerts;

public final class SaveResumeDataAlert extends TorrentAlert<org.libtorrent4j.alerts.SaveResumeDataAlert> {

    SaveResumeDataAlert(org.libtorrent4j.alerts.SaveResumeDataAlert alert) {
        super(alert);
    }

    public com.frostwire.jlibtorrent.AddTorrentParams params() {
        return new com.frostwire.jlibtorrent.AddTorrentParams(new com.frostwire.jlibtorrent.swig.add_torrent_params(alert.params().swig()));
    }
}
