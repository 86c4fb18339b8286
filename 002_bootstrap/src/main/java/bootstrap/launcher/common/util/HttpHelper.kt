/*
 * Opens HTTP connections and reads their bodies as UTF-8 text, as lines or as raw bytes. Every
 * reader goes through makeConnection, where reading responseCode sends the request and any status
 * of 400 or above becomes an HttpErrorCodeException. The readers therefore only ever read a
 * successful body, and each closes its stream when it is done.
 */
package bootstrap.launcher.common.util

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.lang.reflect.InvocationTargetException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.jvm.Throws
import kotlin.io.readText
import kotlin.io.readLines

object HttpHelper {


    @Throws(IOException::class)
    fun makeConnection(request: String): HttpURLConnection {
        val connection = URL(request).openConnection() as HttpURLConnection
        // The second responseCode read returns the value cached by the first.
        if (connection.responseCode >= 400) throw HttpErrorCodeException(request, connection.responseCode)
        return connection
    }

    @Throws(IOException::class)
    fun makeRequestString(request: String): String {
        val stream = makeConnection(request).inputStream
        return BufferedReader(InputStreamReader(stream, Charsets.UTF_8), DEFAULT_BUFFER_SIZE).use { it.readText() }
    }

    @Throws(IOException::class, IllegalAccessException::class, InvocationTargetException::class)
    fun makeRequestLines(request: String): List<String> {
        val stream = makeConnection(request).inputStream
        return BufferedReader(InputStreamReader(stream, Charsets.UTF_8), DEFAULT_BUFFER_SIZE).use { it.readLines() }
    }

    fun makeRequestBytes(request: String): ByteArray {
        return makeConnection(request).inputStream.use { it.readAllBytes() }
    }
}
