/*
 * Downloads and updates game clients through a shared jlibtorrent session, keeping per-client
 * state in working-directory files named by id: the .map of file hashes, .resume data, the .hash
 * of the completed version, the -loading.hash of the version being loaded, and a cached
 * .torrent.bin. updateCompound stops any running client and hands the work to a daemon task. The
 * helpers here fetch torrent metadata, delete stray files, and compute exclusion indices. They
 * find completed files by hashing them or from the .map, and turn completed files into completed
 * pieces. Alert listeners finish a torrent by saving the map, copying the parts folder, writing
 * the .hash and stopping the client. The lazily built session, the clients map and the started
 * flag are shared by all of these.
 */
package ru.ralnerix.launcher.client.download

import com.beust.klaxon.JsonReader
import com.frostwire.jlibtorrent.AlertListener
import com.frostwire.jlibtorrent.SessionParams
import com.frostwire.jlibtorrent.SessionManager
import com.frostwire.jlibtorrent.SettingsPack
import com.frostwire.jlibtorrent.TorrentHandle
import com.frostwire.jlibtorrent.Vectors
import com.frostwire.jlibtorrent.alerts.AddTorrentAlert
import com.frostwire.jlibtorrent.alerts.Alert
import com.frostwire.jlibtorrent.alerts.SaveResumeDataAlert
import com.frostwire.jlibtorrent.alerts.SaveResumeDataFailedAlert
import com.frostwire.jlibtorrent.alerts.TorrentAlert
import com.frostwire.jlibtorrent.alerts.TorrentCheckedAlert
import com.frostwire.jlibtorrent.alerts.TorrentFinishedAlert
import com.frostwire.jlibtorrent.alerts.TorrentRemovedAlert
import com.frostwire.jlibtorrent.swig.add_torrent_params
import com.frostwire.jlibtorrent.swig.libtorrent
import com.frostwire.jlibtorrent.swig.piece_index_bitfield
import com.frostwire.jlibtorrent.swig.settings_pack

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.math.BigInteger
import java.net.URL
import java.nio.file.Files
import java.security.MessageDigest
import java.util.BitSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.zip.GZIPInputStream
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef

import ru.ralnerix.launcher.client.Main
import ru.ralnerix.launcher.client.controller.main.MainController
import ru.ralnerix.launcher.client.controller.main.updating.CheckingPausedState
import ru.ralnerix.launcher.client.controller.main.updating.ClientCheckingState
import ru.ralnerix.launcher.client.controller.main.updating.UpdatingSubController
import ru.ralnerix.launcher.client.controller.settings.SettingsController
import ru.ralnerix.launcher.client.misc.FileProcessingException
import ru.ralnerix.launcher.client.misc.HttpHelper
import ru.ralnerix.launcher.client.misc.MetricsManager
import ru.ralnerix.launcher.client.misc.launcherThread
import ru.ralnerix.launcher.common.client.ClientCore
import ru.ralnerix.launcher.common.util.TORRENT_CHUNK_SIZE
import ru.ralnerix.launcher.common.util.hexo
import ru.ralnerix.launcher.common.util.profile
import ru.ralnerix.launcher.common.util.readInt
import ru.ralnerix.launcher.common.util.readNBytes
import ru.ralnerix.launcher.common.util.sha1
import ru.ralnerix.torrent.meta.TorrentFile
import ru.ralnerix.torrent.meta.TorrentMeta

object DownloadManager {

    /**
     * Speeds above Int.MAX_VALUE become 0, which libtorrent treats as unlimited. For example,
     * 3_000_000_000 is passed as 0, and 1_048_576 is passed unchanged.
     */
    fun downloadLimit(limit: Long) {
        if (limit > Int.MAX_VALUE) {
            manager.downloadRateLimit(0)
        } else {
            manager.downloadRateLimit(limit.toInt())
        }
    }

    /**
     * Any nonzero value below 50 KiB, negatives included, is raised to 51200, while 0 and values
     * above Int.MAX_VALUE stay unlimited. For example, 10240 becomes 51200 and 102400 is kept.
     */
    fun uploadLimit(limit: Long) {
        when {
            limit > Int.MAX_VALUE -> manager.uploadRateLimit(0)
            limit >= 50 * 1024 -> manager.uploadRateLimit(limit.toInt())
            limit == 0L -> manager.uploadRateLimit(0)
            else -> manager.uploadRateLimit(50 * 1024)
        }
    }

    /**
     * The session object is built by SessionManagerFactory on first access, so even a rate-limit
     * call creates it; startManager is what starts it.
     */
    internal val manager by lazy(SessionManagerFactory)

    /**
     * Maps a client id to its active client, either a Torrent or a FilesReuser. Concurrent,
     * because download threads, alert callbacks and UI callers all touch it.
     */
    internal val clients: MutableMap<String, DownloadingClient> = ConcurrentHashMap()

    /**
     * State shared between a torrent's alert listener and its shutdown hook. completed tells the
     * hook to skip saving resume data, and exitLatch (count 1) is released once resume data is
     * saved or has failed.
     */
    internal class TorrentReference(
        var exiting: Boolean,
        val id: String,
        var completed: Boolean,
        val completedFiles: BitSet,
        val exitLatch: CountDownLatch
    )

    /**
     * A partial delete removes only the .map, so files get rehashed. A full delete also drops
     * resume data and both version markers. The cached .torrent.bin is kept either way.
     */
    fun deleteCaches(id: String, full: Boolean) {
        File("$id.map").delete()
        if (full) {
            File("$id.resume").delete()
            File("$id.hash").delete()
            File("$id-loading.hash").delete()
        }
    }

    /**
     * Synchronized, so concurrent saves for any id are serialized; the write itself runs as
     * DownloadManagerSaveMapTask through Main.exitLock.work.
     */
    @Synchronized
    internal fun saveMap(id: String, data: List<TorrentFile>, completedFiles: BitSet) {
        Main.exitLock.work(DownloadManagerSaveMapTask(id, completedFiles, data))
    }

    /**
     * The response holds an int, read with readInt, giving the uncompressed length, followed by a
     * gzip stream. Exactly that many decompressed bytes are taken, and any extra output is
     * ignored. A negative length throws IOException and a stream that ends early throws
     * EOFException.
     */
    private fun requestTorrentData(id: String): TorrentMeta {
        val data = HttpHelper
            .makeConnection("/torrentData?id=$id")
            .inputStream
        val bytes = data.use {
            // The gzip stream wraps this same buffered stream, so bytes buffered while reading the
            // length are not lost.
            val input = data.buffered()
            val size = input.readInt()
            if (size < 0) throw IOException("Invalid torrent data size: $size")
            val zin = GZIPInputStream(input)
            val out = ByteArrayOutputStream()
            val buf = ByteArray(8192)
            var read = 0
            while (read < size) {
                // Never asks past the declared size. For example, a size of 20000 is read as 8192,
                // 8192 and 3616 bytes.
                val n = zin.read(buf, 0, minOf(buf.size, size - read))
                if (n < 0) throw EOFException()
                out.write(buf, 0, n)
                read += n
            }

            zin.close()
            out.toByteArray()
        }
        return TorrentMeta().apply { this.read(DataInputStream(ByteArrayInputStream(bytes))) }
    }

    /**
     * The cache is used only when the hex SHA-1 of the file equals the server's version string for
     * the id. An unknown id gives no match and returns null. Any read or parse error deletes the
     * file and returns null.
     */
    private fun getCachedTorrentData(id: String): TorrentMeta? {
        val file = File("$id.torrent.bin")
        if (!file.exists()) return null
        return try {
            val data = file.readBytes()
            val actualHash = BigInteger(1, data.sha1).toString(16)
            val trueHash = MainController.SERVERS_DATUM
                .value
                .get(id)
                ?.version


            if (actualHash == trueHash) {
                TorrentMeta().also {
                    file.inputStream().use { stream -> it.read(DataInputStream(stream)) }
                }
            } else null
        } catch (e: Exception) {
            e.printStackTrace()
            file.delete()
            null
        }
    }

    /**
     * Failures are only printed; the caller still gets the freshly fetched metadata.
     */
    private fun cacheTorrentData(id: String, data: TorrentMeta) {
        val file = File("$id.torrent.bin")
        try {
            file.outputStream().use { data.write(DataOutputStream(it)) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun requestAndCacheTorrentData(id: String): TorrentMeta {
        val data = requestTorrentData(id)
        cacheTorrentData(id, data)
        return data
    }

    /**
     * The cached metadata is consulted only for a COMPLETED compound. In every other state the
     * metadata is downloaded again and recached.
     */
    internal fun getTorrentData(root: File, id: String): TorrentMeta {
        if (fetchCompoundState(root, id) == CompoundState.COMPLETED) {
            val data = getCachedTorrentData(id)
            if (data != null) return data
        }
        return requestAndCacheTorrentData(id)
    }

    /**
     * A Torrent entry whose handle is no longer in the session is dropped and null is returned.
     * Other client kinds are returned as stored.
     */
    @Synchronized
    fun getClient(id: String) = when {
        id in clients -> clients[id]!!.let {
            if (it is Torrent && getTorrentHandle(id) == null) {
                clients.remove(id)
                null
            } else it
        }
        else -> null
    }

    /**
     * Linear scan of the session's torrents, matching the torrent name against the id. Returns
     * null when the session has no native handle or no torrent matches.
     */
    internal fun getTorrentHandle(id: String): TorrentHandle? {
        val torrents = manager.swig()?.get_torrents() ?: return null
        val indices = 0 until torrents.size().toInt()
        return indices.firstOrNull {
            torrents[it].torrent_file_ptr().name() == id
        }?.let {
            TorrentHandle(torrents[it])
        }
    }


    /**
     * The torrent is removed from the session only for Torrent clients. The map entry is removed
     * in every case, even when getClient already returned null.
     */
    @Synchronized
    internal fun stopClient(id: String) {
        getClient(id)
            ?.also {
                when (it) {
                    is Torrent -> manager.swig().remove_torrent(it.handle.swig())
                    else -> Unit
                }
            }
        clients.remove(id)
        println("Client $id stopped")
    }

    /**
     * ABSENT when root is missing or is a regular file. An existing directory with no .hash file
     * is NOT_COMPLETED. COMPLETED only when the saved hash equals the server version. getValue
     * throws for an id the server list lacks.
     */
    fun fetchCompoundState(root: File?, id: String): CompoundState {
        return if (root == null || !root.exists() || root.isFile) CompoundState.ABSENT
        else {
            val lastHash = loadTorrentHash(id) ?: return if (root.exists() && root.isDirectory) CompoundState.NOT_COMPLETED else CompoundState.ABSENT
            val version = profile("B") { MainController.getDatumValue(MainController.SERVERS_DATUM).getValue(id).version }

            if (lastHash == version) CompoundState.COMPLETED else CompoundState.NOT_COMPLETED
        }
    }

    /**
     * Set by startManager; it is never reset here.
     */
    internal var started = false

    /**
     * Mode 0 always allows P2P, 1 allows it only off mobile internet, and 2 never does. Any other
     * setting throws IllegalStateException. Mode 1 makes a blocking network request.
     */
    internal fun isP2PEnabled(): Boolean {
        return when (SettingsController.p2p.value) {
            0 -> true
            1 -> !isMobInet()
            2 -> false
            else -> error("kek")
        }
    }

    /**
     * Asks the IP API for status, mobile, region and ISP. On success it reports these to
     * MetricsManager and returns the mobile flag, with a missing flag counting as false. Any
     * failure returns false, so mode 1 then permits P2P.
     */
    private fun isMobInet(): Boolean {
        return try {
            val url = URL("${ClientCore.ipApiAddress}/json?fields=status,mobile,regionName,isp")
            val json = url.readText().reader().run { JsonReader(this).nextObject() }

            if (json["status"] == "success") {
                val isp = json["isp"]?.toString()
                val region = json["regionName"]?.toString()
                val mobile = json["mobile"] as? Boolean
                MetricsManager.uploadIpData(isp, region, mobile)
                mobile ?: false
            } else false
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Walks the client folder and deletes regular files that are neither in the torrent nor
     * soft-excluded. Directories are entered only if DownloadManagerPrepareCompoundFilter accepts
     * them. The walk stops quietly when preparer.waitOrExit() returns false, and any exception is
     * rethrown wrapped in FileProcessingException.
     */
    internal fun prepareCompound(
        info: TorrentMeta,
        root: File,
        softExclusions: Set<String>,
        preparer: FilesPreparer
    ) {
        try {
            val validFiles = info.info.files.map { it.path }.toHashSet()
            for (file in root.walkTopDown().onEnter(DownloadManagerPrepareCompoundFilter(softExclusions, root))) {
                if (!preparer.waitOrExit()) return

                // Separators are normalised to '/', so Windows relative paths match the torrent's
                // paths.
                val name = file.relativeTo(root)
                    .path
                    .replace("\\", "/")
                // Any path ending in "parts" is kept, as are directories, torrent files and exact
                // soft exclusions.
                if (name.endsWith("parts") || !file.isFile || name in validFiles || name in softExclusions) continue

                // deletion may fail transiently, so it is retried a few times
                var attempts = 5
                // Up to six delete calls are made; if all fail, the file is left without any
                // error.
                while (!file.delete() && attempts > 0) attempts--
            }
        } catch (e: Exception) {
            throw FileProcessingException(e)
        }
    }

    /**
     * A file is soft-excluded when its path starts with an exclusion string, a plain string
     * prefix, and it already exists under root. A soft-excluded file missing on disk is therefore
     * still downloaded. The LinkedHashSet keeps torrent order.
     */
    internal fun bakeSoftExclusionIndices(
        info: TorrentMeta,
        root: File,
        exclusions: Set<String>
    ): Set<Int> {

        return info.info.files
            .asSequence()
            .withIndex()
            .filter {
                it.value.path in exclusions || exclusions.any { p -> it.value.path.startsWith(p) }

            }
            .filter {
                File(root, it.value.path).exists()
            }
            .mapTo(LinkedHashSet()) { it.index }
    }

    /**
     * Uses the same prefix matching as the soft case, but ignores whether the file exists, so
     * these indices are always excluded.
     */
    internal fun bakeHardExclusionsIndices(
        info: TorrentMeta,
        exclusions: Set<String>
    ): Set<Int> {

        return info.info.files
            .asSequence()
            .withIndex()
            .filter {
                it.value.path in exclusions || exclusions.any { p -> it.value.path.startsWith(p) }
            }
            .mapTo(LinkedHashSet()) { it.index }
    }


    /**
     * Hashes every non-excluded file under the client root and sets its bit when the SHA-1 matches
     * the torrent entry. Progress goes to UpdatingSubController: an initial state whose last flag
     * is !enforce, then one after each file, then a final one. Returns null if the preparer is
     * stopped.
     */
    internal fun findCompletedFiles(
        id: String,
        files: List<TorrentFile>,
        exclusions: Set<Int>,
        preparer: FilesPreparer,
        enforce: Boolean
    ): BitSet? {
        val entry = MainController.SERVERS_DATUM.value.getValue(id)
        val result = BitSet()
        // Excluded files are left out of the total, so progress reaches totalSize exactly when
        // every checked file matches.
        val totalSize = files.withIndex().filter { it.index !in exclusions }.sumOf { it.value.size }
        MainController.fetchSubController(UpdatingSubController::class.java).apply {
            applyState(
                entry,
                ClientCheckingState(entry, 0, totalSize, !enforce)
            )
        }
        var found = 0L
        for ((i, file) in files.withIndex()) {
            if (preparer.paused || preparer.stopped) {
                if (preparer.stopped) return null
                MainController.fetchSubController(UpdatingSubController::class.java).apply {
                    applyState(
                        entry,
                        CheckingPausedState(
                            entry,
                            found,
                            totalSize
                        )
                    )
                }
                // Shows the paused state, then polls every 500 ms until the pause is lifted. A
                // stop requested during the pause is only noticed on the next file.
                while (preparer.paused) Thread.sleep(500)

            }
            if (i in exclusions) continue
            // A path that resolves outside the root, such as "../x", is treated as a missing file.
            val hash = if (isInside(preparer.info.root, file.path)) preparer.info.root.resolve(file.path).sha1 else null
            // Each checked torrent entry must carry a hash; a null hash throws here.
            if (hash != null && file.hash!!.contentEquals(hash)) {
                result.set(i, true)
                found += file.size
            }
            MainController.fetchSubController(UpdatingSubController::class.java).apply {
                applyState(
                    entry,
                    ClientCheckingState(entry, found, totalSize, true)
                )
            }
        }
        MainController.fetchSubController(UpdatingSubController::class.java).apply {
            applyState(
                entry,
                ClientCheckingState(entry, found, totalSize, true)
            )
        }
        return result
    }

    /**
     * Both sides are canonicalised, so ".." and links are resolved. Path.startsWith compares whole
     * name elements: with root /game, "../etc/x" gives false and /game2 is not inside /game.
     */
    private fun isInside(root: File, path: String): Boolean {
        val base = root.canonicalFile.toPath()
        return root.resolve(path).canonicalFile.toPath().startsWith(base)
    }

    /**
     * SHA-1 of the file contents, read in 1024-byte blocks; null when the file does not exist.
     */
    private val File.sha1: ByteArray?
        get() {
            if (!exists()) return null
            val digest = MessageDigest.getInstance("SHA-1")
            val buf = ByteArray(1024)
            inputStream().use { input ->
                while (input.available() > 0) {
                    val read = input.read(buf)
                    digest.update(buf, 0, read)
                }
            }
            return digest.digest()
        }

    /**
     * Uses the stored .map instead of hashing files. A bit is set when the recorded hash equals
     * the torrent's hash, and excluded indices stay clear. Returns null when the map is missing,
     * unreadable or empty, or when the preparer asks to exit.
     */
    internal fun fetchCompletedFiles(
        id: String,
        files: List<TorrentFile>,
        exclusions: Set<Int>,
        preparer: FilesPreparer
    ): BitSet? {
        val mapFile = File("$id.map")
        val map = readFilesMap(mapFile)
            ?: return null

        val result = BitSet(files.size)
        files.forEachIndexed { i, file ->
            if (i in exclusions) return@forEachIndexed
            if (!preparer.waitOrExit()) return null
            val providedHash = map[file.path]
            val equal = providedHash != null && providedHash.contentEquals(file.hash)
            result.set(i, equal)
        }
        return result
    }

    /**
     * A piece counts as complete only if every file overlapping it is complete. valid tracks files
     * since the last piece boundary, and lastValid tracks the file that spilled across that
     * boundary. With a piece size of 100 and files of 150 (done), 30 (not done) and 20 (done):
     * piece 0 is set, leaving 50 carried with lastValid true. The 30-byte file then clears valid,
     * so piece 1 stays unset. Only bit 0 ends up set.
     */
    fun fetchCompletedChunks(
        completedFiles: BitSet,
        files: List<TorrentFile>,
        preparer: FilesPreparer,
        chunksCount: Int
    ): piece_index_bitfield? {
        val result = piece_index_bitfield(chunksCount)
        var currentChunk = 0
        var valid = true
        var lastValid = true
        var lastFileValid = true
        var read = 0
        for (i in files.indices) {
            if (!preparer.waitOrExit()) return null
            read += files[i].size.toInt()
            if (!completedFiles.get(i)) {
                valid = false
                lastFileValid = false
            } else {
                lastFileValid = true
            }
            // Crossing a boundary closes the current piece, plus moreChunks whole pieces lying
            // inside the same file, and carries the remainder into the next piece.
            if (read >= TORRENT_CHUNK_SIZE) {
                val currentRead = read - TORRENT_CHUNK_SIZE
                val moreChunks = currentRead / TORRENT_CHUNK_SIZE
                val lastChunkRead =
                    currentRead - moreChunks * TORRENT_CHUNK_SIZE

                if (valid && lastValid) {
                    result.set_bit(currentChunk)
                    for (chunk in 1..moreChunks) result.set_bit(currentChunk + chunk)
                }
                // The next piece inherits this file's status only if the file spills into it; an
                // exact boundary starts the next piece clean.
                lastValid = lastChunkRead == 0 || lastFileValid
                valid = true
                currentChunk += (moreChunks + 1)
                read = lastChunkRead
            }
        }
        // A trailing partial piece is set only when all its files are complete.
        if (read > 0 && valid && lastValid) {
            result.set_bit(currentChunk)
        }
        return result
    }

    /**
     * The format is an int count, then count entries, each a readUTF path followed by a 20-byte
     * SHA-1. A missing file, any read error, or an empty map all give null.
     */
    private fun readFilesMap(mapFile: File): HashMap<String, ByteArray>? {
        return if (!mapFile.exists() || !mapFile.isFile) null else try {
            val values = HashMap<String, ByteArray>()
            DataInputStream(mapFile.inputStream()).use { input ->
                val filesCount = input.readInt()
                for (i in 0 until filesCount) {
                    values[input.readUTF()] = run {
                        if (input.available() < 20) throw EOFException()
                        input.readNBytes(20)
                    }
                }
            }

            values.takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Records which server version a download was started for. hasActualLoadingVersion compares
     * against it later.
     */
    internal fun saveLoadingVersion(id: String) {
        val file = File("$id-loading.hash")
        file.writeText(MainController.SERVERS_DATUM.value.getValue(id).version)
    }

    private fun getLoadingVersion(id: String): String? {
        val file = File("$id-loading.hash")
        return if (!file.isFile || !file.exists()) null
        else file.readText()
    }

    /**
     * True only when the marker exists and equals the current server version, so a newer server
     * version invalidates an interrupted load.
     */
    internal fun hasActualLoadingVersion(id: String): Boolean {
        return getLoadingVersion(id)?.let {
            it == MainController.SERVERS_DATUM.value.getValue(id).version
        } ?: false
    }

    /**
     * Builds a lookup from (path, hex hash) to the absolute file under every client that has a
     * .map in the working directory. Entries of clients with no known location are skipped. When
     * the same key appears twice, the later map in listFiles order wins.
     */
    private fun fetchGlobalFileIndex(): Map<Pair<String, String>, String> {
        val result = HashMap<Pair<String, String>, String>()
        val files = File(".").listFiles()!!
        for (file in files) {
            if (file.extension == "map") {
                readFilesMap(file)?.forEach { (path, hash) ->
                    val location =
                        MainController.fetchSubController(UpdatingSubController::class.java).getClientLocation(
                            file.nameWithoutExtension
                        )
                            ?: return@forEach
                    result[path to hash.hexo] = File(location, path).absolutePath
                }
            }
        }
        return result
    }


    /**
     * While copying, a FilesReuser is registered under target, so getClient and stopClient can
     * reach it; it is always unregistered in finally. Each torrent file found elsewhere with the
     * same path and hash is copied, unless the source is gone, the path leaves the root, or the
     * destination already exists. Returns false if the reuser is told to exit.
     */
    fun tryToReuseFiles(
        info: DownloadingClientInfo,
        target: String,
        listener: (Long, Long) -> Unit
    ): Boolean {
        val client = FilesReuser(info)
        clients[target] = client
        try {
            var completed = 0L
            val index = fetchGlobalFileIndex()
            val meta = getTorrentData(info.root, target)
            val total = meta.info.files.fold(0L) { acc, f -> acc + f.size }
            for (file in meta.info.files) {
                if (!client.waitOrExit()) return false
                val copySource = index[file.path to file.hash.hexo]
                    ?.let(::File) ?: continue
                if (!copySource.exists()) continue
                if (!isInside(info.root, file.path)) continue
                val destination = info.root.resolve(file.path).absoluteFile
                if (destination.exists()) continue
                destination.parentFile.mkdirs()
                Files.copy(copySource.toPath(), destination.toPath())
                // Only copied bytes are counted, so the final listener call may stay below total.
                completed += copySource.length()

                listener(completed, total)
            }
            return true
        } finally {
            clients.remove(target)
        }
    }


    /**
     * Copies each entry under root/parts that passes IsFileFilter to the same relative path under
     * root. For example, parts/config/a.txt becomes config/a.txt. Existing targets are kept unless
     * rewriteSoftExclusions is set.
     */
    internal fun postPrepareClient(info: DownloadingClientInfo) {
        val partsFolder = info.root.resolve("parts").absoluteFile
        if (!partsFolder.exists()) return
        for (file in partsFolder.walkTopDown().filter(IsFileFilter)) {
            val relative = file.absoluteFile.relativeTo(partsFolder)
            val base = info.root.resolve(relative)
            if (!info.rewriteSoftExclusions && base.exists()) continue
            file.copyTo(base, overwrite = true)
        }
    }

    /**
     * Returns at once after stopping any running client for the id. The actual work runs in a
     * daemon thread, which will not keep the JVM alive. Only TorrentAlert instances are forwarded
     * to listener.
     */
    fun updateCompound(
        id: String,
        info: DownloadingClientInfo,
        softExclusions: Set<String>,
        hardExclusions: Set<String>,
        onException: (Exception) -> Unit,
        listener: (TorrentAlert<*>) -> Unit
    ) {
        println("Starting downloading of $id")
        getClient(id)?.stop()
        launcherThread(isDaemon = true, block = DownloadManagerUpdateCompoundTask(info, id, softExclusions, hardExclusions,
            { if (it is TorrentAlert<*>) listener(it) }, onException))
    }

    /**
     * Listens to the session for the torrent of the client until it is removed.
     */
    internal fun addTorrentListener(
        id: String,
        info: DownloadingClientInfo,
        exclusionIndices: Set<Int>,
        completedFiles: BitSet,
        torrentMeta: TorrentMeta,
        listener: (Alert<*>) -> Unit
    ) {
        val reference = TorrentReference(false, id, false, completedFiles, CountDownLatch(1))
        // This one flag object is handed to both CompleteTorrent and the alert listener, so
        // completion started by one is seen by the other.
        val finishing = BooleanRef()
        val complete = CompleteTorrent(reference, id, finishing, completedFiles, torrentMeta, exclusionIndices, info)
        // Filled after construction, so the listener object can reach its own instance.
        val self = ObjectRef<Any?>()
        val alertListener = TorrentAlertListener(torrentMeta.comment, BooleanRef(), complete, id, torrentMeta, completedFiles,
            reference, info, BooleanRef(), self, exclusionIndices, finishing, listener)
        // Set before registration, so the first alert the listener gets already sees it.
        self.element = alertListener
        manager.addListener(alertListener)
    }


    /**
     * The captured locals form a small state machine. Adding the torrent registers the URL seed
     * and the shutdown hook. A finish after a check completes the torrent once. Resume-data alerts
     * release the exit latch, and removal unregisters the listener. Every alert for this torrent
     * also reaches listener.
     */
    internal fun addListener(
        id: String,
        info: DownloadingClientInfo,
        exclusionIndices: Set<Int>,
        completedFiles: BitSet,
        torrentMeta: TorrentMeta,
        listener: (TorrentAlert<*>) -> Unit
    ) {
        var added = false
        val comment = torrentMeta.comment

        var checked = false
        var finishing = false

        val reference = TorrentReference(
            false,
            id,
            false,
            completedFiles,
            CountDownLatch(1)
        )

        // The order matters. Bits are marked first; completed stops the shutdown hook from saving
        // resume data. The map and parts follow, and the .hash, which makes fetchCompoundState
        // report COMPLETED, is written before the torrent is removed.
        fun completeTorrent() {
            finishing = true
            for (i in torrentMeta.info.files.indices) {
                if (i !in exclusionIndices) completedFiles.set(i)
            }
            reference.completed = true
            saveMap(id, torrentMeta.info.files, completedFiles)
            postPrepareClient(info)
            saveTorrentHash(id)
            stopClient(id)
        }

        isP2PEnabled()

        var alertListener: AlertListener? = null

        alertListener = object : AlertListener {
            override fun types(): IntArray? = null

            override fun alert(alert: Alert<*>) {
                // Session listeners receive alerts for all torrents, so anything not named after
                // this id is ignored.
                if (alert !is TorrentAlert<*> || alert.torrentName() != id) return
                when (alert) {
                    is AddTorrentAlert -> {
                        added = true
                        // The torrent comment, when present, is added as a web seed URL.
                        if (comment != null) alert.handle().addUrlSeed(comment)
                        addShutdownListener(WeakReference(reference))
                    }
                    is TorrentCheckedAlert -> checked = true
                    is TorrentFinishedAlert -> if (checked && !finishing) completeTorrent()
                    is SaveResumeDataAlert -> {
                        serializeResumeData(alert, id)
                        reference.exitLatch.countDown()
                    }
                    is SaveResumeDataFailedAlert -> reference.exitLatch.countDown()
                    is TorrentRemovedAlert -> manager.removeListener(alertListener)
                }
                listener(alert)
            }
        }

        manager.addListener(alertListener)
    }

    /**
     * The weak reference keeps the hook from holding the state alive. The hook returns early when
     * the state was collected, the torrent completed, or the torrent is no longer in the session.
     * Otherwise it requests resume data and blocks shutdown until the alert listener counts down
     * the latch.
     */
    internal fun addShutdownListener(reference: WeakReference<TorrentReference>) {
        Main.onShutdown("torrent_resume") {
            val ref = reference.get() ?: return@onShutdown
            if (ref.completed) return@onShutdown
            val handle = getTorrentHandle(ref.id) ?: return@onShutdown
            ref.exiting = true
            handle.saveResumeData()
            ref.exitLatch.await()
        }
    }


    /**
     * Configures the session before starting it: a 50 MiB HTTP receive buffer, auto-sequential
     * downloading, web seeds allowed, announces to all trackers and tiers, DHT off, an alert queue
     * of 4000, and listening on all interfaces with an OS-chosen port.
     */
    internal fun startManager() {
        started = true
        val settings = libtorrent.default_settings()
        settings.set_int(
            settings_pack.int_types.max_http_recv_buffer_size.swigValue(),
            50 * 1024 * 1024
        )
        settings.set_bool(settings_pack.bool_types.auto_sequential.swigValue(), true)
        settings.set_bool(settings_pack.bool_types.ban_web_seeds.swigValue(), false)
        settings.set_bool(settings_pack.bool_types.announce_to_all_trackers.swigValue(), true)
        settings.set_bool(settings_pack.bool_types.announce_to_all_tiers.swigValue(), true)
        settings.set_bool(settings_pack.bool_types.enable_dht.swigValue(), false)
        settings.set_int(settings_pack.int_types.alert_queue_size.swigValue(), 4000)
        settings.set_str(settings_pack.string_types.listen_interfaces.swigValue(), "0.0.0.0:0")

        if (!isP2PEnabled()) {
            // With P2P off, incoming and outgoing TCP and uTP peer connections are all disabled.
            settings.set_bool(settings_pack.bool_types.enable_incoming_tcp.swigValue(), false)
            settings.set_bool(settings_pack.bool_types.enable_incoming_utp.swigValue(), false)
            settings.set_bool(settings_pack.bool_types.enable_outgoing_tcp.swigValue(), false)
            settings.set_bool(settings_pack.bool_types.enable_outgoing_utp.swigValue(), false)
        }

        manager.start(SessionParams(SettingsPack(settings)))
        // The limits are in KB/s and reach only a started session
        uploadLimit(SettingsController.uploadSpeed.value.toLong() * 1024)
        downloadLimit(SettingsController.downloadSpeed.value.toLong() * 1024)
    }


    internal fun hasResumeData(id: String): Boolean = File("$id.resume").run { exists() && isFile }

    /**
     * Writes the bencoded resume data from the alert to id.resume. An I/O failure is only logged,
     * and the caller still releases its latch.
     */
    internal fun serializeResumeData(alert: SaveResumeDataAlert, id: String) {
        val resume = File("$id.resume")
        val data = add_torrent_params.write_resume_data(alert.params().swig()).bencode()
        try {
            val bytes = Vectors.byte_vector2bytes(data)
            resume.writeBytes(bytes)
        } catch (e: IOException) {
            System.err.println("Error saving resume data")
        }
    }

    /**
     * Writes the current server version as the completion marker that fetchCompoundState compares
     * against. Throws if the id is unknown.
     */
    fun saveTorrentHash(id: String) {
        val file = File("$id.hash")
        val hash = MainController.getDatumValue(MainController.SERVERS_DATUM).getValue(id).version
        file.writeText(hash)
    }

    /**
     * Returns null when the marker is missing or cannot be read.
     */
    fun loadTorrentHash(id: String): String? {
        return try {
            val file = File("$id.hash")

            if (file.exists() && file.isFile) file.readText()
            else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns a snapshot list, so later changes to clients do not affect it.
     */
    fun allClients() = clients.values.toList()


}
