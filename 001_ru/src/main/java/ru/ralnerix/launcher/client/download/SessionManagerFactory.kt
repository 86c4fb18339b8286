/*
 * A function object that builds a new jlibtorrent SessionManager on each call.
 */
package ru.ralnerix.launcher.client.download

import com.frostwire.jlibtorrent.SessionManager

internal object SessionManagerFactory : () -> SessionManager {
    override fun invoke(): SessionManager {
        return SessionManager()
    }
}
