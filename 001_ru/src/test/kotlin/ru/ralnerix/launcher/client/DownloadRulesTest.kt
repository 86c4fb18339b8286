/*
 * Checks DownloadManager's download rules: which chunks count as complete, which files hard and
 * soft exclusions pick, and how the saved map and torrent hash are read back. It also checks when
 * one updating state may replace another and how download texts are worded. Each test starts
 * TestLauncher first, and the map and hash files sit in the working folder.
 */
package ru.ralnerix.launcher.client

import java.io.File
import java.nio.file.Files
import java.util.BitSet
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import ru.ralnerix.launcher.client.controller.main.updating.ClientCheckingState
import ru.ralnerix.launcher.client.controller.main.updating.ClientCompletedState
import ru.ralnerix.launcher.client.controller.main.updating.ClientDownloadingState
import ru.ralnerix.launcher.client.controller.main.updating.ClientRunningState
import ru.ralnerix.launcher.client.controller.main.updating.ClientStartingState
import ru.ralnerix.launcher.client.controller.main.updating.DownloadingPausedState
import ru.ralnerix.launcher.client.controller.main.updating.FilesReusingState
import ru.ralnerix.launcher.client.controller.main.updating.PreparingFilesState
import ru.ralnerix.launcher.client.download.CompoundState
import ru.ralnerix.launcher.client.download.DownloadManager
import ru.ralnerix.launcher.client.download.DownloadingClientInfo
import ru.ralnerix.launcher.client.download.FilesPreparer
import ru.ralnerix.launcher.common.data.ClientServerEntry
import ru.ralnerix.torrent.meta.TorrentFile
import ru.ralnerix.torrent.meta.TorrentMeta

class DownloadRulesTest {
    private val mib = 1024L * 1024

    @BeforeEach
    fun start() = TestLauncher.start()

    private fun preparer(root: File = File(".")) = FilesPreparer(DownloadingClientInfo(root, enforce = false))

    /**
     * Each file's 20-byte hash is filled with the file's own index, so no two files share a hash.
     */
    private fun files(vararg sizes: Long) = sizes.mapIndexed { i, size ->
        TorrentFile().setPath("file$i").setSize(size).setHash(ByteArray(20) { i.toByte() })
    }

    private fun bits(vararg indices: Int) = BitSet().apply { indices.forEach { set(it) } }

    /**
     * Lays files of the given sizes end to end and returns the chunks that fetchCompletedChunks
     * marks. The count is whole MiBs plus one: two 0.6 MiB files total 1.2 MiB, so 2 chunks are
     * checked.
     */
    private fun chunks(completed: BitSet, vararg sizes: Long): List<Int> {
        val files = files(*sizes)
        val count = (sizes.sum() / mib + 1).toInt()
        val result = DownloadManager.fetchCompletedChunks(completed, files, preparer(), count)!!
        return (0 until count).filter { result.get_bit(it) }
    }

    @Test
    fun `a chunk counts as complete only when every file touching it is`() {
        val sixTenths = mib * 6 / 10
        // The second 0.6 MiB file spans 0.6 to 1.2 MiB, touching chunks 0 and 1. With file 0 alone
        // done, chunk 0 still touches unfinished file 1, so no chunk counts.
        assertEquals(listOf(0, 1), chunks(bits(0, 1), sixTenths, sixTenths))
        assertEquals(emptyList<Int>(), chunks(bits(0), sixTenths, sixTenths))
        // File 0 fills 0 to 2.5 MiB and file 1 lies in chunk 2, so only chunks 0 and 1 count;
        // chunk 3 of the 4 holds no file.
        assertEquals(listOf(0, 1), chunks(bits(0), mib * 5 / 2, mib / 2))
        // Two whole-MiB files meet on a chunk border, so a done file 1 completes only chunk 1.
        assertEquals(listOf(1), chunks(bits(1), mib, mib))
    }

    @Test
    fun `exclusions match paths and folders, and soft ones only files already there`() {
        val root = Files.createTempDirectory("client").toFile()
        val meta = TorrentMeta()
        for (path in listOf("game.sh", "config/options.txt", "config/keys.txt", "configs.txt")) {
            meta.info.file().setPath(path).setSize(1).setHash(ByteArray(20))
        }
        root.resolve("config").mkdirs()
        root.resolve("config/options.txt").writeText("mine")
        // The bare name also catches configs.txt, while the trailing slash keeps only files inside
        // the folder. The soft set keeps options.txt alone, the only one of them present under
        // root.
        assertEquals(setOf(1, 2, 3), DownloadManager.bakeHardExclusionsIndices(meta, setOf("config")))
        assertEquals(setOf(1, 2), DownloadManager.bakeHardExclusionsIndices(meta, setOf("config/")))
        assertEquals(setOf(1), DownloadManager.bakeSoftExclusionIndices(meta, root, setOf("config/")))
    }

    @Test
    fun `the map of completed files reads back what was saved`() {
        val files = files(1, 2, 3, 4)
        DownloadManager.saveMap("client", files, bits(0, 2, 3))
        // Index 3, though saved as done, drops out when it is passed in the set.
        assertEquals(bits(0, 2), DownloadManager.fetchCompletedFiles("client", files, setOf(3), preparer()))
        // A file whose hash changed no longer counts
        files[0].setHash(ByteArray(20) { 9 })
        // With an empty set index 3 is back, and file 0 is gone because of its new hash.
        assertEquals(bits(2, 3), DownloadManager.fetchCompletedFiles("client", files, emptySet(), preparer()))
        // A map cut short reads as null rather than as a partial set.
        File("client.map").writeBytes(byteArrayOf(0, 0, 0, 1, 0, 1, 'a'.code.toByte(), 1, 2))
        assertNull(DownloadManager.fetchCompletedFiles("client", files, emptySet(), preparer()), "a cut map")
        File("client.map").delete()
        assertNull(DownloadManager.fetchCompletedFiles("client", files, emptySet(), preparer()), "no map")
    }

    @Test
    fun `a client is absent, not completed or completed by its folder and saved version`() {
        TestLauncher.login()
        val root = Files.createTempDirectory("client").toFile()
        assertEquals(CompoundState.ABSENT, DownloadManager.fetchCompoundState(null, "alpha"))
        assertEquals(CompoundState.ABSENT, DownloadManager.fetchCompoundState(root.resolve("missing"), "alpha"))
        assertEquals(CompoundState.NOT_COMPLETED, DownloadManager.fetchCompoundState(root, "alpha"))
        DownloadManager.saveTorrentHash("alpha")
        assertEquals(CompoundState.COMPLETED, DownloadManager.fetchCompoundState(root, "alpha"))
        // Text in alpha.hash other than the saved hash makes the client not completed again.
        File("alpha.hash").writeText("an older version")
        assertEquals(CompoundState.NOT_COMPLETED, DownloadManager.fetchCompoundState(root, "alpha"))
        root.deleteRecursively()
        // A plain file where the folder should be counts as absent.
        root.writeText("a file")
        assertEquals(CompoundState.ABSENT, DownloadManager.fetchCompoundState(root, "alpha"))
    }

    private val server = ClientServerEntry("alpha", "Alpha", "", emptyArray(), "", "", "", emptyArray(), 0, null, "", 1, 0)

    @Test
    fun `a starting or running client keeps its state against download updates`() {
        val updates = listOf(ClientDownloadingState(server, 10, 5, 0), ClientCheckingState(server, 1, 2, true),
            FilesReusingState(server, 1, 2), PreparingFilesState(server, false))
        for (state in listOf(ClientStartingState(server), ClientRunningState(server))) {
            // No downloading, checking, reusing or preparing update may replace a starting or
            // running client; completion may.
            updates.forEach { assertFalse(state.couldBeReplacedBy(it), "$state by $it") }
            assertTrue(state.couldBeReplacedBy(ClientCompletedState(server)))
        }
        assertTrue(PreparingFilesState(server, false).couldBeReplacedBy(ClientRunningState(server)))
    }

    @Test
    fun `download texts give what is left, the speed, and the time only at speed`() {
        // 10 MiB left at 1 MiB/s gives 10 seconds, and at 100 KiB/s no time is shown.
        val fast = ClientDownloadingState(server, 10 * mib, 0, mib.toInt())
        assertEquals("Загрузка: осталось 10.0 МБ @ 1.0 МБ/c (10 с.)", fast.desc)
        assertEquals(0.0, fast.progress)
        assertEquals("Загрузка: осталось 10.0 МБ @ 100.0 КБ/c", ClientDownloadingState(server, 10 * mib, 0, 100 * 1024).desc)
        // 3725 MiB shows as 3.63 GB, and 3725 seconds as 1 h 2 m 5 s.
        val hour = ClientDownloadingState(server, 3725 * mib, 0, mib.toInt())
        assertEquals("Загрузка: осталось 3.63 ГБ @ 1.0 МБ/c (1 ч. 2 м. 5 с.)", hour.desc)
        // With 4 MiB in all and 3 MiB done, 1 MiB is left and progress is 0.75.
        val paused = DownloadingPausedState(server, 4 * mib, 3 * mib)
        assertEquals("Приостановлено: осталось 1.0 МБ ", paused.desc)
        assertEquals(0.75, paused.progress)
    }
}
