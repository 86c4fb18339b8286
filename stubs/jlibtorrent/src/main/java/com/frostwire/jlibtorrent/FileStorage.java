/*
 * Stands in for com.frostwire.jlibtorrent (the launcher calls it; no registry serves its native
 * library): the files of a torrent's metadata, handed on to libtorrent4j's. A rename goes through
 * the torrent's metadata, which keeps the original paths for the web seed's addresses.
 */
package com.frostwire.jlibtorrent;

public final class FileStorage {
    private final org.libtorrent4j.TorrentInfo info;

    FileStorage(org.libtorrent4j.TorrentInfo info) {
        this.info = info;
    }

    public void renameFile(int index, String name) {
        info.renameFile(index, name);
    }

    public String filePath(int index) {
        return info.files().filePath(index);
    }
}
