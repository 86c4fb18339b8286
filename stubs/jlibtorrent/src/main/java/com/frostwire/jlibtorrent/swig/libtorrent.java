/*
 * Stands in for com.frostwire.jlibtorrent.swig (the launcher calls it; no registry serves its native
 * library): the library's free functions, handed on to libtorrent4j's.
 */
package com.frostwire.jlibtorrent.swig;

public class libtorrent {
    static {
        com.frostwire.jlibtorrent.NativeLoader.load();
    }


    public static org.libtorrent4j.swig.settings_pack default_settings() {
        return org.libtorrent4j.swig.libtorrent.default_settings();
    }
}
