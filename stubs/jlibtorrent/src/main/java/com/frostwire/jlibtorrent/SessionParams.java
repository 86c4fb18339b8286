/*
 * Stands in for com.frostwire.jlibtorrent (the launcher calls it; no registry serves its native
 * library): how the session starts, handed on to libtorrent4j's.
 */
package com.frostwire.jlibtorrent;

public final class SessionParams {
    final org.libtorrent4j.SessionParams params;

    public SessionParams(SettingsPack settings) {
        this.params = new org.libtorrent4j.SessionParams(settings.pack);
        // libtorrent's memory-mapped disk I/O takes over the SIGSEGV handler the JVM relies on
        // for its own null checks, which then ends the JVM; plain file I/O leaves it alone
        params.setPosixDiskIO();
    }
}
