/*
 * Stands in for com.frostwire.jlibtorrent (the launcher calls it; no registry serves its native
 * library): a torrent in the session, handed on to libtorrent4j's.
 */
package com.frostwire.jlibtorrent;

import com.frostwire.jlibtorrent.swig.resume_data_flags_t;
import com.frostwire.jlibtorrent.swig.torrent_handle;

/**
 * Unlike jlibtorrent's TorrentHandle, which also has calls such as pause and isValid, this stub
 * passes only the calls below on to libtorrent4j's handle.
 */
public final class TorrentHandle {
    static {
        NativeLoader.load();
    }

    public static final resume_data_flags_t SAVE_INFO_DICT = new resume_data_flags_t(org.libtorrent4j.TorrentHandle.SAVE_INFO_DICT);

    private final torrent_handle handle;
    final org.libtorrent4j.TorrentHandle wrapped;

    public TorrentHandle(torrent_handle handle) {
        this.handle = handle;
        this.wrapped = new org.libtorrent4j.TorrentHandle(handle.swig());
    }

    public torrent_handle swig() {
        return handle;
    }

    public void saveResumeData() {
        wrapped.saveResumeData();
    }

    public void saveResumeData(resume_data_flags_t flags) {
        wrapped.saveResumeData(flags.swig());
    }

    public boolean needSaveResumeData() {
        return wrapped.needSaveResumeData();
    }

    public void resume() {
        wrapped.resume();
    }

    public TorrentInfo torrentFile() {
        org.libtorrent4j.TorrentInfo info = wrapped.torrentFile();
        return info == null ? null : new TorrentInfo(info);
    }

    public TorrentStatus status() {
        return new TorrentStatus(wrapped.status());
    }

    public void filePriority(int index, Priority priority) {
        wrapped.filePriority(index, priority.swig());
    }

    public void addUrlSeed(String url) {
        wrapped.addUrlSeed(url);
    }
}
