/*
 * Stands in for com.frostwire.jlibtorrent (the launcher calls it; no registry serves its native
 * library): the types of the session's alerts, handed on to libtorrent4j's (STATS arrives as
 * its state updates).
 */
package com.frostwire.jlibtorrent.alerts;

public enum AlertType {
    ADD_TORRENT, SAVE_RESUME_DATA, SAVE_RESUME_DATA_FAILED, TORRENT_CHECKED, TORRENT_FINISHED, TORRENT_REMOVED,
    TORRENT_PAUSED, STATE_CHANGED, FILE_ERROR, FILE_COMPLETED, FASTRESUME_REJECTED, BLOCK_UPLOADED,
    /**
     * STATS shares STATE_UPDATE's swig value here, unlike jlibtorrent's own stats alert type.
     */
    STATS(org.libtorrent4j.alerts.AlertType.STATE_UPDATE),
    INCOMING_REQUEST, BLOCK_DOWNLOADING, BLOCK_FINISHED, BLOCK_TIMEOUT, UNWANTED_BLOCK, PIECE_FINISHED, READ_PIECE,
    REQUEST_DROPPED, LOG, DHT_LOG, PEER_LOG, PORTMAP_LOG, PICKER_LOG, TORRENT_LOG, SESSION_STATS, STATE_UPDATE, UNKNOWN;

    private final org.libtorrent4j.alerts.AlertType type;

    AlertType() {
        this.type = org.libtorrent4j.alerts.AlertType.valueOf(name());
    }

    AlertType(org.libtorrent4j.alerts.AlertType type) {
        this.type = type;
    }

    public int swig() {
        return type.swig();
    }
}
