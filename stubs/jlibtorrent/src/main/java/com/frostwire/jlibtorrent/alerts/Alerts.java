/*
 * Stands in for com.frostwire.jlibtorrent (the launcher calls it; no registry serves its native
 * library): turns libtorrent4j's alerts into the classes the launcher tests for.
 */
package com.frostwire.jlibtorrent.alerts;

import java.util.ArrayList;
import java.util.List;

public final class Alerts {

    private Alerts() {
    }

    public static List<Alert<?>> wrap(org.libtorrent4j.alerts.Alert<?> alert) {
        List<Alert<?>> result = new ArrayList<>();
        // Each torrent status in a state update becomes a StatsAlert, so no StateUpdateAlert
        // reaches listeners; jlibtorrent builds its StatsAlert from libtorrent's own stats alert
        // instead.
        if (alert instanceof org.libtorrent4j.alerts.StateUpdateAlert) {
            org.libtorrent4j.alerts.StateUpdateAlert update = (org.libtorrent4j.alerts.StateUpdateAlert) alert;
            for (org.libtorrent4j.TorrentStatus status : update.status()) result.add(new StatsAlert(update, status));
        } else if (alert instanceof org.libtorrent4j.alerts.AddTorrentAlert) {
            result.add(new AddTorrentAlert((org.libtorrent4j.alerts.AddTorrentAlert) alert));
        } else if (alert instanceof org.libtorrent4j.alerts.SaveResumeDataAlert) {
            result.add(new SaveResumeDataAlert((org.libtorrent4j.alerts.SaveResumeDataAlert) alert));
        } else if (alert instanceof org.libtorrent4j.alerts.SaveResumeDataFailedAlert) {
            result.add(new SaveResumeDataFailedAlert((org.libtorrent4j.alerts.SaveResumeDataFailedAlert) alert));
        } else if (alert instanceof org.libtorrent4j.alerts.TorrentCheckedAlert) {
            result.add(new TorrentCheckedAlert((org.libtorrent4j.alerts.TorrentCheckedAlert) alert));
        } else if (alert instanceof org.libtorrent4j.alerts.TorrentFinishedAlert) {
            result.add(new TorrentFinishedAlert((org.libtorrent4j.alerts.TorrentFinishedAlert) alert));
        } else if (alert instanceof org.libtorrent4j.alerts.TorrentRemovedAlert) {
            result.add(new TorrentRemovedAlert((org.libtorrent4j.alerts.TorrentRemovedAlert) alert));
        } else if (alert instanceof org.libtorrent4j.alerts.TorrentPausedAlert) {
            result.add(new TorrentPausedAlert((org.libtorrent4j.alerts.TorrentPausedAlert) alert));
        } else if (alert instanceof org.libtorrent4j.alerts.StateChangedAlert) {
            result.add(new StateChangedAlert((org.libtorrent4j.alerts.StateChangedAlert) alert));
        } else if (alert instanceof org.libtorrent4j.alerts.FileErrorAlert) {
            result.add(new FileErrorAlert((org.libtorrent4j.alerts.FileErrorAlert) alert));
        } else if (alert instanceof org.libtorrent4j.alerts.FileCompletedAlert) {
            result.add(new FileCompletedAlert((org.libtorrent4j.alerts.FileCompletedAlert) alert));
        } else if (alert instanceof org.libtorrent4j.alerts.FastresumeRejectedAlert) {
            result.add(new FastresumeRejectedAlert((org.libtorrent4j.alerts.FastresumeRejectedAlert) alert));
        } else if (alert instanceof org.libtorrent4j.alerts.BlockUploadedAlert) {
            result.add(new BlockUploadedAlert((org.libtorrent4j.alerts.BlockUploadedAlert) alert));
        } else if (alert instanceof org.libtorrent4j.alerts.TorrentAlert) {
            result.add(new TorrentAlert<>(alert));
        } else {
            result.add(new AbstractAlert<>(alert));
        }
        return result;
    }
}
