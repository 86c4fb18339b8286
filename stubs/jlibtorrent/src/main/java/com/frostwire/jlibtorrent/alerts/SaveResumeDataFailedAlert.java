/*
 * Stands in for com.frostwire.jlibtorrent (the launcher calls it; no registry serves its native
 * library): a torrent's resume data could not be saved, built from libtorrent4j's alert.
 */
package com.frostwire.jlibtorrent.alerts;

public final class SaveResumeDataFailedAlert extends TorrentAlert<org.libtorrent4j.alerts.SaveResumeDataFailedAlert> {

    SaveResumeDataFailedAlert(org.libtorrent4j.alerts.SaveResumeDataFailedAlert alert) {
        super(alert);
    }
}
