/*
 * Stand-in for the game's backend server: the servers and their clients from the data folder.
 * Each client is a folder of files, served as a torrent (1 MiB pieces, a tracker on this server)
 * whose web seed is this server, with HTTP ranges as libtorrent asks for them.
 */
package backend

import com.beust.klaxon.Klaxon
import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.math.BigInteger
import java.util.zip.GZIPOutputStream
import ru.ralnerix.launcher.common.data.ClientMetaEntry
import ru.ralnerix.launcher.common.data.ClientServerEntry
import ru.ralnerix.launcher.common.data.ServerInfo
import ru.ralnerix.launcher.common.util.TORRENT_CHUNK_SIZE
import ru.ralnerix.launcher.common.util.sha1
import ru.ralnerix.launcher.common.util.writeInt
import ru.ralnerix.torrent.meta.TorrentMeta

/**
 * A server's server.json; an onlineMax of 0 means the server is off.
 */
class ServerDescription(
    val caption: String,
    val runCommand: String,
    val desc: List<String> = emptyList(),
    val exclusions: List<String> = emptyList(),
    val onlineMax: Int = 100,
    val onlineCurrent: Int = 0
)

class Clients(private val folder: File, private val address: String) {

    private fun ids() = folder.listFiles()!!.filter { it.isDirectory }.map { it.name }.sorted()

    private fun describe(id: String) = Klaxon().parse<ServerDescription>(folder.resolve(id).resolve("server.json"))!!

    private fun files(id: String): List<Pair<String, File>> {
        val root = folder.resolve(id).resolve("files")
        return root.walkTopDown().filter { it.isFile }.map { it.relativeTo(root).invariantSeparatorsPath to it }.sortedBy { it.first }.toList()
    }

    private fun meta(id: String): TorrentMeta {
        val meta = TorrentMeta().tracker("$address/announce").setComment(id).setHttpSeed("$address/seed/")
        meta.info.setName(id).setPieceLength(TORRENT_CHUNK_SIZE)
        val piece = ByteArrayOutputStream()
        for ((path, file) in files(id)) {
            val bytes = file.readBytes()
            meta.info.file().setPath(path).setSize(bytes.size.toLong()).setHash(bytes.sha1)
            var offset = 0
            while (offset < bytes.size) {
                val take = minOf(TORRENT_CHUNK_SIZE - piece.size(), bytes.size - offset)
                piece.write(bytes, offset, take)
                offset += take
                if (piece.size() == TORRENT_CHUNK_SIZE) {
                    meta.info.hash(piece.toByteArray().sha1)
                    piece.reset()
                }
            }
        }
        if (piece.size() > 0) meta.info.hash(piece.toByteArray().sha1)
        return meta
    }

    private fun metaBytes(id: String) = ByteArrayOutputStream().also { meta(id).write(DataOutputStream(it)) }.toByteArray()

    /**
     * The client's version: the hex of the SHA-1 of its TorrentMeta bytes.
     */
    private fun version(id: String) = BigInteger(1, metaBytes(id).sha1).toString(16)

    fun torrentData(id: String): ByteArray {
        val bytes = metaBytes(id)
        val output = ByteArrayOutputStream()
        output.writeInt(bytes.size)
        GZIPOutputStream(output).use { it.write(bytes) }
        return output.toByteArray()
    }

    fun serverEntries(): String = Klaxon().toJsonString(ids().map { id ->
        val server = describe(id)
        ClientServerEntry(id, server.caption, "127.0.0.1", server.exclusions.toTypedArray(), server.runCommand,
            "$address/assets/background.png", "$address/assets/icon.png", server.desc.toTypedArray(),
            files(id).sumOf { it.second.length() },
            ServerInfo("$address/news-page", "$address/news?id=$id", "", "", "", "", "", "$address/assets/icon.png"),
            version(id), server.onlineMax, server.onlineCurrent)
    })

    fun metaEntries(): String = Klaxon().toJsonString(ids().map { id ->
        val server = describe(id)
        ClientMetaEntry(id, version(id), server.runCommand, server.onlineCurrent, server.onlineMax)
    })

    fun news(id: String): String = folder.resolve(id).resolve("news.json").takeIf { it.isFile }?.readText() ?: "[]"

    /**
     * The web seed: /seed/<client>/<hex of the file's SHA-1>, whole or a byte range.
     */
    fun seed(exchange: HttpExchange): Answer {
        val (id, name) = exchange.requestURI.path.removePrefix("/seed/").split("/", limit = 2)
        val file = files(id).map { it.second }.firstOrNull { BigInteger(1, it.readBytes().sha1).toString(16) == name }
            ?: return Answer("No file $name", 404)
        val bytes = file.readBytes()
        val range = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.split("-") ?: return Answer(bytes = bytes)
        val start = range[0].toInt()
        val end = range.getOrNull(1)?.takeIf { it.isNotEmpty() }?.toInt() ?: (bytes.size - 1)
        return Answer(code = 206, bytes = bytes.copyOfRange(start, end + 1),
            headers = mapOf("Content-Range" to "bytes $start-$end/${bytes.size}"))
    }
}
