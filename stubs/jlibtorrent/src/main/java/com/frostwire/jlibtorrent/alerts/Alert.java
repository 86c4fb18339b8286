/*
 * Stands in for com.frostwire.jlibtorrent (the launcher calls it; no registry serves its native
 * library): an alert of the session, built from libtorrent4j's.
 */
package com.frostwire.jlibtorrent.alerts;

public interface Alert<T> {
}
