/*
 * Stands in for com.frostwire.jlibtorrent.swig (the launcher calls it; no registry serves its native
 * library): flags of a resume data request, handed on to libtorrent4j's.
 */
package com.frostwire.jlibtorrent.swig;

public class resume_data_flags_t {
    static {
        com.frostwire.jlibtorrent.NativeLoader.load();
    }

    private final org.libtorrent4j.swig.resume_data_flags_t flags;

    public resume_data_flags_t(org.libtorrent4j.swig.resume_data_flags_t flags) {
        this.flags = flags;
    }

    public org.libtorrent4j.swig.resume_data_flags_t swig() {
        return flags;
    }

    public static resume_data_flags_t all() {
        return new resume_data_flags_t(org.libtorrent4j.swig.resume_data_flags_t.all());
    }

    public resume_data_flags_t xor(resume_data_flags_t other) {
        return new resume_data_flags_t(flags.xor(other.flags));
    }
}
