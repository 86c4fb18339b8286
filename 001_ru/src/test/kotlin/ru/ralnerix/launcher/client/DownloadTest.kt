/*
 * Drives the launcher's main window against the test backend to check how a client is installed,
 * kept and removed. Covered cases are a first download, exclusions that keep a player's file,
 * pause and resume, a file check, reuse of another client's files, starting and stopping the game,
 * and deletion. Before each test, start resets the launcher and the seed speed and logs in as
 * "player". The helpers read and press controls on the FX thread through fx. startDownload walks
 * the install dialog, and download then waits for the completed status. Expected contents come
 * from the backend's data folder.
 */
package ru.ralnerix.launcher.client

import java.io.File
import java.nio.file.Files
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.MenuButton
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import ru.ralnerix.launcher.client.TestLauncher.fire
import ru.ralnerix.launcher.client.TestLauncher.fx
import ru.ralnerix.launcher.client.TestLauncher.texts
import ru.ralnerix.launcher.client.TestLauncher.type
import ru.ralnerix.launcher.client.TestLauncher.waitFor
import ru.ralnerix.launcher.client.controller.main.MainController
import ru.ralnerix.launcher.client.controller.settings.SettingsController
import ru.ralnerix.launcher.client.download.DownloadManager
import ru.ralnerix.launcher.client.download.DownloadingClientInfo
import ru.ralnerix.launcher.client.misc.LangManager

class DownloadTest {
    /**
     * Each client's expected files sit under servers/<id>/files in the folder that the
     * backend.data system property names.
     */
    private val data = File(System.getProperty("backend.data")).resolve("servers")
    /**
     * Set in start before every test; reading it earlier throws.
     */
    private lateinit var main: MainController

    @BeforeEach
    fun start() {
        TestLauncher.start()
        // With this off, a finished download stays at the completed status instead of going on to
        // start the game, and most status waits below rely on that.
        SettingsController.startOnDownloaded.value = false
        // The pause test raises this to 32 * 1024 so the transfer is slow enough to catch mid-way,
        // then sets it back to 0 before it resumes.
        TestLauncher.backend.seedSpeed = 0
        main = TestLauncher.login("player")
    }

    /**
     * Tests compare this text with LangManager strings, some of which are format patterns.
     */
    private fun status() = fx { (main.root.lookup("#status") as Label).text }

    /**
     * The handler is called directly with a null event, so one call starts, pauses or resumes a
     * download, or starts or stops the game, depending on the client's state.
     */
    private fun click() = fx { (main.root.lookup("#clientButton") as Button).onMouseClicked.handle(null) }

    /**
     * Items are matched by id, which equals the language key (for example
     * main.client.check_files); first throws if no item has that id.
     */
    private fun menu(key: String) = fx { (main.root.lookup("#clientMenu") as MenuButton).items.first { it.id == key }.fire() }

    /**
     * Switches the window to the server with this id; first throws if the list lacks it.
     */
    private fun select(id: String) = fx { main.select(main.servers.first { it.id == id }) }

    /**
     * Starts the selected server's download into a new folder through the install dialog,
     * skipping the Defender offer; beforeStart gets the folder while the offer shows.
     */
    private fun startDownload(beforeStart: (File) -> Unit = {}): File {
        // Resolving "client" inside a fresh temp directory gives a path that does not exist yet,
        // so the install dialog gets a new folder.
        val target = Files.createTempDirectory("client").toFile().resolve("client")
        // The ready text is a pattern with a size placeholder, so only the part before "%" is
        // matched, whatever size is shown.
        waitFor("the client's state") { status().startsWith(LangManager["main.status.ready"].substringBefore("%")) }
        click()
        waitFor("the install dialog") { main.root.lookup("#installPath") != null }
        fx {
            main.root.type("#installPath", target.path)
            main.root.fire("#dialogConfirm")
        }
        // The cancel button appearing marks the offer. beforeStart runs while the offer waits, so
        // any files it writes are in place before the download begins.
        waitFor("the defender offer") { main.root.lookup("#dialogCancel") != null }
        beforeStart(target)
        fx { main.root.fire("#dialogCancel") }
        return target
    }

    private fun download(): File = startDownload().also {
        waitFor("the download", 90) { status() == LangManager["main.status.completed"] }
    }

    @Test
    fun `a client downloads from the web seed into the chosen folder`() {
        val target = download()
        // The file name is the assertion message, so a failure names the file that differs.
        for (name in listOf("game.sh", "world.txt", "config/options.txt")) {
            assertEquals(data.resolve("alpha/files/$name").readText(), target.resolve(name).readText(), name)
        }
    }

    @Test
    fun `a player's own file under an exclusion stays, and is not recorded as downloaded`() {
        val target = startDownload {
            it.resolve("config").mkdirs()
            it.resolve("config/options.txt").writeText("mine")
        }
        waitFor("the download", 90) { status() == LangManager["main.status.completed"] }
        assertEquals("mine", target.resolve("config/options.txt").readText())
        // ISO_8859_1 decodes any byte, so the map can be searched for file names as text whatever
        // else it holds.
        waitFor("the map of completed files") { File("alpha.map").exists() }
        val map = File("alpha.map").readText(Charsets.ISO_8859_1)
        assertTrue("world.txt" in map && "config/options.txt" !in map, map)
    }

    @Test
    fun `a download pauses and continues`() {
        select("beta")
        // The ready text filled with beta's size, 256.29 КБ, shows that beta's info has loaded
        // before the seed is throttled.
        waitFor("the beta client's state") { status() == LangManager["main.status.ready"].format("256.29 КБ") }
        TestLauncher.backend.seedSpeed = 32 * 1024
        val target = startDownload()
        // These status prefixes are literal texts rather than LangManager keys.
        waitFor("the download") { status().startsWith("Загрузка") }
        click()
        waitFor("the pause") { status().startsWith("Приостановлено") }
        // The first sleep lets writes already under way settle, so any growth over the next three
        // seconds would mean the pause is not holding.
        Thread.sleep(1000)
        val size = target.resolve("data.bin").length()
        Thread.sleep(3000)
        assertEquals(size, target.resolve("data.bin").length(), "a paused download writes nothing")
        assertTrue(status().startsWith("Приостановлено"))
        // The throttle comes off before the resume so the rest fits in the 90-second wait.
        TestLauncher.backend.seedSpeed = 0
        click()
        waitFor("the download", 90) { status() == LangManager["main.status.completed"] }
        assertTrue(data.resolve("beta/files/data.bin").readBytes().contentEquals(target.resolve("data.bin").readBytes()))
    }

    @Test
    fun `a check finds a damaged file and downloads it again`() {
        val target = download()
        target.resolve("world.txt").writeText("damaged")
        // The check is started from the client menu, and the wait passes once world.txt again
        // equals the served copy.
        menu("main.client.check_files")
        waitFor("the check", 90) { target.resolve("world.txt").readText() == data.resolve("alpha/files/world.txt").readText() }
        waitFor("the completed state") { status() == LangManager["main.status.completed"] }
    }

    @Test
    fun `files another client holds are copied instead of downloaded`() {
        download()
        val beta = Files.createTempDirectory("client").toFile().resolve("beta")
        // This calls the copy step directly for a new folder, with enforce = false and a progress
        // callback that ignores its arguments. game.sh must arrive matching beta's served copy,
        // while data.bin, which the copy does not produce, is left for a later download.
        assertTrue(DownloadManager.tryToReuseFiles(DownloadingClientInfo(beta, enforce = false), "beta") { _, _ -> })
        assertEquals(data.resolve("beta/files/game.sh").readText(), beta.resolve("game.sh").readText())
        assertFalse(beta.resolve("data.bin").exists())
    }

    @Test
    fun `a stopped game ends as a stop, and a later bad exit code is shown`() {
        val target = download()
        val game = target.resolve("game.sh")
        val original = game.readText()
        // A game that never stops printing: the stop closes its output while the launcher reads it
        game.writeText("yes\n")
        click()
        waitFor("the running game") { status() == LangManager["main.status.running"] }
        // The second click stops the running game, and the status must settle at completed rather
        // than at an error.
        click()
        waitFor("the stop") { status() == LangManager["main.status.completed"] }
        game.writeText(original)
        // The original game.sh is back and an exit_code file holding 3 is in the client folder;
        // the next run is expected to end with the bad exit code message.
        target.resolve("exit_code").writeText("3")
        click()
        waitFor("the running game") { status() == LangManager["main.status.running"] }
        waitFor("the bad exit code", 20) { LangManager["main.exception.bad_exit_code"] in main.root.texts() }
        // Only the bad exit message may show, not the start failure one, and the status returns to
        // completed.
        assertFalse(LangManager["main.exception.start_failed"] in fx { main.root.texts() })
        assertEquals(LangManager["main.status.completed"], status())
    }

    @Test
    fun `a deleted client goes back to be downloaded`() {
        val target = download()
        // Deletion asks for confirmation; once confirmed, the client folder and alpha.hash in the
        // working folder must both be gone.
        menu("main.client.delete")
        fx { main.root.fire("#dialogConfirm") }
        waitFor("the deletion") { status().startsWith(LangManager["main.status.ready"].substringBefore("%")) }
        assertFalse(target.exists())
        assertFalse(File("alpha.hash").exists())
    }
}
