/*
 * Stands in for com.frostwire.jlibtorrent.swig (the launcher calls it; no registry serves its native
 * library): an error code, handed on to libtorrent4j's.
 */
package com.frostwire.jlibtorrent.swig;

public class error_code extends org.libtorrent4j.swig.error_code {
    static {
        com.frostwire.jlibtorrent.NativeLoader.load();
    }

}
