/*
 * Stands in for com.frostwire.jlibtorrent (the launcher calls it; no registry serves its native
 * library): the session's settings, handed on to libtorrent4j's.
 */
package com.frostwire.jlibtorrent;

public final class SettingsPack {
    static {
        NativeLoader.load();
    }

    final org.libtorrent4j.SettingsPack pack;

    public SettingsPack(org.libtorrent4j.swig.settings_pack pack) {
        this.pack = new org.libtorrent4j.SettingsPack(pack);
    }
}
