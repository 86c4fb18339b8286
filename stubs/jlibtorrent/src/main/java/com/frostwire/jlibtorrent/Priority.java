/*
 * Stands in for com.frostwire.jlibtorrent (the launcher calls it; no registry serves its native
 * library): a file's download priority, handed on to libtorrent4j's.
 */
package com.frostwire.jlibtorrent;

/**
 * This stub has only IGNORE and NORMAL, unlike jlibtorrent, which also has the levels up to SEVEN.
 */
public enum Priority {
    IGNORE(org.libtorrent4j.Priority.IGNORE),
    NORMAL(org.libtorrent4j.Priority.DEFAULT);

    private final org.libtorrent4j.Priority priority;

    Priority(org.libtorrent4j.Priority priority) {
        this.priority = priority;
    }

    public org.libtorrent4j.Priority swig() {
        return priority;
    }
}
