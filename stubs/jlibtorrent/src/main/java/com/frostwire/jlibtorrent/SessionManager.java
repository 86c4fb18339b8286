/*
 * Stands in for com.frostwire.jlibtorrent (the launcher calls it; no registry serves its native
 * library): the torrent session, handed on to libtorrent4j's. Its listeners get the alerts as the
 * launcher's classes, and torrent updates are asked for every second so they arrive as stats.
 */
package com.frostwire.jlibtorrent;

import com.frostwire.jlibtorrent.alerts.Alert;
import com.frostwire.jlibtorrent.alerts.Alerts;
import com.frostwire.jlibtorrent.swig.session;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManager {
    static {
        NativeLoader.load();
    }

    private final org.libtorrent4j.SessionManager manager = new org.libtorrent4j.SessionManager();
    private final Map<AlertListener, org.libtorrent4j.AlertListener> listeners = new ConcurrentHashMap<>();

    public session swig() {
        org.libtorrent4j.swig.session session = manager.swig();
        return session == null ? null : new session(session);
    }

    public void addListener(AlertListener listener) {
        org.libtorrent4j.AlertListener adapter = new org.libtorrent4j.AlertListener() {
            @Override
            public int[] types() {
                return listener.types();
            }

            @Override
            public void alert(org.libtorrent4j.alerts.Alert<?> alert) {
                for (Alert<?> wrapped : Alerts.wrap(alert)) listener.alert(wrapped);
            }
        };
        listeners.put(listener, adapter);
        manager.addListener(adapter);
    }

    public void removeListener(AlertListener listener) {
        org.libtorrent4j.AlertListener adapter = listeners.remove(listener);
        if (adapter != null) manager.removeListener(adapter);
    }

    public void start(SessionParams params) {
        manager.start(params.params);
        // The native session must end before the JVM does, or its threads outlive the runtime
        Runtime.getRuntime().addShutdownHook(new Thread(manager::stop, "torrent-session-stop"));
        Thread updates = new Thread(() -> {
            while (manager.isRunning()) {
                manager.postTorrentUpdates();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "torrent-updates");
        updates.setDaemon(true);
        updates.start();
    }

    public void downloadRateLimit(int limit) {
        manager.downloadRateLimit(limit);
    }

    public void uploadRateLimit(int limit) {
        manager.uploadRateLimit(limit);
    }

    public void remove(TorrentHandle handle) {
        manager.remove(handle.wrapped);
    }
}
