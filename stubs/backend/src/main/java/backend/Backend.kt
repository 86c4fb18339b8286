/*
 * Stand-in for the game's backend server (a game's server is not rebuilt here): it answers, on
 * 127.0.0.1, the requests the launcher, the bootstrap and the installer send, from the files of a
 * data folder: the launcher's files, accounts and logins, the server list, each client's torrent
 * data with a web seed and a tracker, metrics, news and the user agreement.
 *
 * Start: java -jar stubs/backend/target/backend.jar <port> [launcher folder] [data folder]
 */
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

fun main(args: Array<String>) {
    val backend = Backend(
        args.getOrNull(0)?.toInt() ?: 8080,
        File(args.getOrNull(1) ?: "001_ru/target/launcher"),
        File(args.getOrNull(2) ?: "stubs/backend/data")
    )
    backend.start()
    println("Backend stand-in at ${backend.address}")
}

class Backend(port: Int, launcherFolder: File, dataFolder: File) {
    // Port 0 takes a free one
    private val port = if (port == 0) ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort } else port
    private var server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), this.port), 0)
    val address = "http://127.0.0.1:${this.port}"
    val accounts = Accounts(File(dataFolder, "accounts.json"))
    private val launcher = LauncherFiles(launcherFolder)
    private val clients = Clients(File(dataFolder, "servers"), address)
    private val assets = File(dataFolder, "assets")

    /**
     * The web seed's speed in bytes a second, 0 for as fast as it goes: a slow network.
     */
    @Volatile
    var seedSpeed = 0

    /**
     * The metrics requests received, as their query strings.
     */
    val metrics = CopyOnWriteArrayList<String>()

    /**
     * Starts answering; after a stop, it answers again on the same port with the same state.
     */
    fun start() {
        if (server.executor != null) server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        route("/launcher") { launcher.answer(it) }
        route("/auth") { accounts.auth(it) }
        route("/listServers") { accounts.listServers(it, clients) }
        route("/license") { accounts.license(it) }
        route("/torrentData") { Answer(bytes = clients.torrentData(it.getValue("id"))) }
        route("/metrics") { metrics.add(it.entries.joinToString("&")); Answer("OK") }
        route("/news") { Answer(clients.news(it.getValue("id"))) }
        // The network lookup DownloadManager asks whether the connection is mobile
        route("/json") { Answer("""{"status":"success","mobile":false,"regionName":"Local","isp":"Loopback"}""") }
        // A tracker that knows no peers: the web seed serves every piece
        route("/announce") { Answer(bytes = "d8:intervali1800e5:peers0:e".toByteArray()) }
        server.createContext("/seed/") { exchange -> handle(exchange, seedSpeed) { clients.seed(exchange) } }
        server.createContext("/assets/") { exchange ->
            handle(exchange) { Answer(bytes = assets.resolve(exchange.requestURI.path.substringAfterLast('/')).readBytes()) }
        }
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun route(path: String, answer: (Map<String, String>) -> Answer) {
        server.createContext(path) { exchange -> handle(exchange) { answer(query(exchange)) } }
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        (exchange.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }

    private fun handle(exchange: HttpExchange, speed: Int = 0, answer: () -> Answer) {
        val result = try {
            answer()
        } catch (e: NoSuchElementException) {
            Answer("Missing: ${e.message}", 400)
        } catch (e: Exception) {
            e.printStackTrace()
            Answer(e.toString(), 500)
        }
        result.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        val body = result.bytes ?: result.text.toByteArray()
        exchange.sendResponseHeaders(result.code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { output ->
            if (speed <= 0) return@use output.write(body)
            for (start in body.indices step 4096) {
                output.write(body, start, minOf(4096, body.size - start))
                output.flush()
                Thread.sleep(4096L * 1000 / speed)
            }
        }
    }
}

class Answer(val text: String = "", val code: Int = 200, val bytes: ByteArray? = null, val headers: Map<String, String> = emptyMap())
