/*
 * Stands in for com.frostwire.jlibtorrent (the launcher calls it; no registry serves its native
 * library): a listener of the session's alerts.
 */
package com.frostwire.jlibtorrent;

import com.frostwire.jlibtorrent.alerts.Alert;

public interface AlertListener {

    /**
     * The swig values of the alert types wanted; null for all.
     */
    int[] types();

    void alert(Alert<?> alert);
}
