/*
 * Stands in for com.frostwire.jlibtorrent.swig (the launcher calls it; no registry serves its native
 * library): how a torrent is added to the session, handed on to libtorrent4j's.
 */
package com.frostwire.jlibtorrent.swig;

public class add_torrent_params {
    static {
        com.frostwire.jlibtorrent.NativeLoader.load();
    }

    private final org.libtorrent4j.swig.add_torrent_params params;

    public add_torrent_params(org.libtorrent4j.swig.add_torrent_params params) {
        this.params = params;
    }

    public org.libtorrent4j.swig.add_torrent_params swig() {
        return params;
    }

    public static add_torrent_params create_instance() {
        return new add_torrent_params(new org.libtorrent4j.swig.add_torrent_params());
    }

    public static add_torrent_params read_resume_data(org.libtorrent4j.swig.byte_vector buffer, error_code ec) {
        return new add_torrent_params(org.libtorrent4j.swig.libtorrent.read_resume_data_ex(buffer, ec));
    }

    public static org.libtorrent4j.swig.entry write_resume_data(add_torrent_params params) {
        return org.libtorrent4j.swig.libtorrent.write_resume_data(params.params);
    }

    public org.libtorrent4j.swig.bitfield getHave_pieces() {
        return params.get_have_pieces();
    }

    public void setHave_pieces(org.libtorrent4j.swig.bitfield pieces) {
        params.set_have_pieces(pieces);
    }
}
