/*
 * Stands in for com.frostwire.jlibtorrent (the launcher calls it; no registry serves its native
 * library): a block has been uploaded to a peer, built from libtorrent4j's alert.
 */
package com.frostwire.jlibtorrent.alerts;

public final class BlockUploadedAlert extends TorrentAlert<org.libtorrent4j.alerts.BlockUploadedAlert> {

    BlockUploadedAlert(org.libtorrent4j.alerts.BlockUploadedAlert alert) {
        super(alert);
    }
}
