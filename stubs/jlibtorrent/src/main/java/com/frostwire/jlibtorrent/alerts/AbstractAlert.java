/*
 * Stands in for com.frostwire.jlibtorrent (the launcher calls it; no registry serves its native
 * library): an alert of the session, built from libtorrent4j's.
 */
package com.frostwire.jlibtorrent.alerts;

public class AbstractAlert<T extends org.libtorrent4j.alerts.Alert<?>> implements Alert<T> {
    protected final T alert;

    AbstractAlert(T alert) {
        this.alert = alert;
    }

    @Override
    public String toString() {
        return alert.toString();
    }
}
