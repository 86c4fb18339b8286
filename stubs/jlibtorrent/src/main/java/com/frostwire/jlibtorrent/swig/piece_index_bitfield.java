/*
 * Stands in for com.frostwire.jlibtorrent.swig (the launcher calls it; no registry serves its native
 * library): a bit per piece, handed on to libtorrent4j's bitfield.
 */
package com.frostwire.jlibtorrent.swig;

public class piece_index_bitfield extends org.libtorrent4j.swig.bitfield {
    static {
        com.frostwire.jlibtorrent.NativeLoader.load();
    }


    public piece_index_bitfield(int bits) {
        super(bits);
    }
}
