/*
 * Stands in for com.frostwire.jlibtorrent.swig (the launcher calls it; no registry serves its native
 * library): flags of a torrent's pause, handed on to libtorrent4j's.
 */
package com.frostwire.jlibtorrent.swig;

public class pause_flags_t extends org.libtorrent4j.swig.pause_flags_t {
    static {
        com.frostwire.jlibtorrent.NativeLoader.load();
    }

}
