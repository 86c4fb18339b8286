/*
 * Stands in for com.frostwire.jlibtorrent (the launcher calls it; no registry serves its native
 * library): a torrent's status, handed on to libtorrent4j's.
 */
package com.frostwire.jlibtorrent;

public final class TorrentStatus {
    private final org.libtorrent4j.TorrentStatus status;

    TorrentStatus(org.libtorrent4j.TorrentStatus status) {
        this.status = status;
    }

    public enum State {
        CHECKING_FILES,
        DOWNLOADING_METADATA,
        DOWNLOADING,
        FINISHED,
        SEEDING,
        CHECKING_RESUME_DATA,
        UNKNOWN;

        static State of(org.libtorrent4j.TorrentStatus.State state) {
            for (State value : values()) {
                if (value.name().equals(state.name())) return value;
            }
            return UNKNOWN;
        }
    }

    public State state() {
        return State.of(status.state());
    }

    public long totalWanted() {
        return status.totalWanted();
    }

    public long totalWantedDone() {
        return status.totalWantedDone();
    }

    public int downloadRate() {
        return status.downloadRate();
    }
}
