/*
 * Stands in for com.frostwire.jlibtorrent (the launcher calls it; no registry serves its native
 * library): a torrent's metadata, handed on to libtorrent4j's.
 */
package com.frostwire.jlibtorrent;

public final class TorrentInfo {
    static {
        NativeLoader.load();
    }

    final org.libtorrent4j.TorrentInfo info;

    TorrentInfo(org.libtorrent4j.TorrentInfo info) {
        this.info = info;
    }

    public static TorrentInfo bdecode(byte[] data) {
        return new TorrentInfo(org.libtorrent4j.TorrentInfo.bdecode(data));
    }

    public void clearTrackers() {
        info.clearTrackers();
    }

    public FileStorage files() {
        return new FileStorage(info);
    }

    public String comment() {
        return info.comment();
    }
}
