/*
 * Opens HTTP connections from a URL string and reads the body as text, lines or bytes.
 * makeConnection reads the response code first, which sends the request, and turns any status of
 * 400 or above into HttpErrorCodeException after disconnecting.
 */
package ru.ralnerix.launcher.common.util

import java.net.HttpURLConnection
import java.net.URL

object HttpHelper {

    fun makeConnection(request: String): HttpURLConnection {
        val con = URL(request).openConnection() as HttpURLConnection
        if (con.responseCode >= 400) {
            con.disconnect()
            throw HttpErrorCodeException(request, con.responseCode)
        }
        return con
    }

    fun makeRequestString(request: String): String = makeConnection(request).inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }

    fun makeRequestLines(request: String): List<String> = makeConnection(request).inputStream.bufferedReader(Charsets.UTF_8).use { it.readLines() }

    fun makeRequestBytes(request: String): ByteArray = makeConnection(request).inputStream.use { it.readAllBytes() }
}
