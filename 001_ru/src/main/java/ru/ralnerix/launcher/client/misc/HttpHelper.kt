package ru.ralnerix.launcher.client.misc

import java.net.HttpURLConnection
import javax.net.ssl.SSLException
import javax.swing.JOptionPane
import ru.ralnerix.launcher.common.client.ClientCore

/**
 * Requests to the backend: each request is a path on ClientCore.backendAddress. With forceHttp an
 * https address is asked over plain http.
 */
object HttpHelper {

    private fun url(request: String, forceHttp: Boolean): String {
        val address = ClientCore.backendAddress
        return (if (forceHttp) address.replaceFirst("https://", "http://") else address) + request
    }

    fun makeConnection(request: String, forceHttp: Boolean = false): HttpURLConnection =
        ru.ralnerix.launcher.common.util.HttpHelper.makeConnection(url(request, forceHttp))

    fun makeRequestString(request: String, forceHttp: Boolean = false): String =
        ru.ralnerix.launcher.common.util.HttpHelper.makeRequestString(url(request, forceHttp))
}

/**
 * The user's answer to the untrusted network question; asked once per run.
 */
@Volatile
private var httpAllowed: Boolean? = null

/**
 * Runs the block over https; when TLS fails, asks once whether plain http may be used and, if so,
 * runs it again with forceHttp.
 */
fun <T> inHttpsFallback(block: (Boolean) -> T): T {
    // Only an SSLException leads to the http retry. Any other failure of the first attempt
    // propagates unchanged.
    try {
        return block(false)
    } catch (e: SSLException) {
        // The answer is kept in httpAllowed, so later TLS failures in this run reuse it without
        // asking again.
        val allowed = httpAllowed ?: (JOptionPane.showConfirmDialog(null, LangManager["misc.untrusted_network"],
            LangManager["misc.alert"], JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION).also { httpAllowed = it }
        // On refusal the original SSLException is rethrown, so callers see the same error as with
        // no fallback.
        if (!allowed) throw e
        return block(true)
    }
}
