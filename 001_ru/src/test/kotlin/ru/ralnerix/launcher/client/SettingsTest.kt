/*
 * Checks how the launcher keeps its settings. It covers a round trip through the settings view and
 * the settings file, the start-up entry in the registry, the heap size taken from the slider, the
 * reading of stored files that hold old, unknown or mistyped keys, and the ordering ExitLock keeps
 * between saves and the exit. loadSettings replays what the launcher reads at its start, so each
 * round trip first overwrites the values in memory and then reloads them; only values that came
 * back from the file can pass.
 */
package ru.ralnerix.launcher.client

import java.io.File
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.RadioButton
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import ru.ralnerix.launcher.client.TestLauncher.fx
import ru.ralnerix.launcher.client.TestLauncher.texts
import ru.ralnerix.launcher.client.TestLauncher.waitFor
import ru.ralnerix.launcher.client.controller.settings.SettingsController
import ru.ralnerix.launcher.client.misc.ExitLock
import ru.ralnerix.launcher.client.misc.LangManager
import ru.ralnerix.launcher.client.misc.RegistryManager

class SettingsTest {

    @BeforeEach
    fun start() = TestLauncher.start()

    /**
     * What the launcher does at its start.
     */
    private fun loadSettings() {
        // getDeclaredMethod finds the method whatever its visibility; setting isAccessible allows
        // the reflective call, which is invoked on the companion object.
        SettingsController.Companion::class.java.getDeclaredMethod("loadSettings").apply { isAccessible = true }
            .invoke(SettingsController.Companion)
    }

    @Test
    fun `settings changed in the settings view come back after a restart`() {
        val main = TestLauncher.login()
        val view = fx {
            (main.root.lookup("#settingsButton") as Button).fire()
            main.root.lookup("#settingsLayer") as Parent
        }
        assertTrue(fx { view.isVisible })
        waitFor("the entries") { LangManager["settings.category.updates"] in view.texts() }
        // The old value is kept so the test can check that the click flipped it.
        val tray = SettingsController.hideToTray.value
        fx {
            // the tray box is the first check box of the last category
            view.lookupAll(".check-box").map { it as CheckBox }.first { it.parent.lookup(".label").let { l -> (l as javafx.scene.control.Label).text == LangManager["settings.tray"] } }.fire()
            // The radio button with that text is found under the p2p category's label, two levels
            // up; per the assertions below, choosing it stores 2.
            view.lookupAll(".radio-button").map { it as RadioButton }.first { it.text == "Никогда" && it.parent.parent.lookup(".label").let { l -> (l as javafx.scene.control.Label).text == LangManager["settings.p2p"] } }.fire()
        }
        // The download speed is set directly rather than through the view.
        SettingsController.downloadSpeed.value = 64
        assertEquals(!tray, SettingsController.hideToTray.value)
        assertEquals(2, SettingsController.p2p.value)
        SettingsController.saveSettings()

        // Overwriting the values in memory after the save means only values read back from the
        // file can pass the checks below.
        SettingsController.hideToTray.value = tray
        SettingsController.p2p.value = 0
        SettingsController.downloadSpeed.value = 0
        loadSettings()
        assertEquals(!tray, SettingsController.hideToTray.value)
        assertEquals(2, SettingsController.p2p.value)
        assertEquals(64, SettingsController.downloadSpeed.value)
        fx { (main.root.lookup("#settingsBack") as Button).fire() }
        // The back button hides the settings layer again.
        assertTrue(!fx { view.isVisible })
    }

    @Test
    fun `run at start-up writes the launcher to the registry's Run key`() {
        val run = "Software\\Microsoft\\Windows\\CurrentVersion\\Run"
        // Setting false first forces a real change, so the true that follows writes the entry even
        // if it was already on.
        SettingsController.runOnStartUp.value = false
        SettingsController.runOnStartUp.value = true
        // The expected value is the launcher's executable under launcherRoot, with backslashes,
        // wrapped in quotes.
        val path = File(RegistryManager.launcherRoot).resolve("java/bin/ExboLauncher.exe").path.replace('/', '\\')
        assertEquals("\"$path\"", Native.readRegString(run, "EXBOLauncher"))
        SettingsController.runOnStartUp.value = false
        assertNull(Native.readRegString(run, "EXBOLauncher"))
    }

    @Test
    fun `the heap grows with the slider from 512 MB over the memory there is`() {
        // Off 64-bit Windows the slider spans 256 MB
        assertEquals(512, SettingsController.calcHeapSize(0.0))
        // Midway gives 512 + 0.5 * 256 = 640 MB; the full slider gives 768 MB.
        assertEquals(640, SettingsController.calcHeapSize(0.5))
        assertEquals(768, SettingsController.calcHeapSize(1.0))
    }

    @Test
    fun `stored settings are read as far as they fit`() {
        SettingsController.exit.value = 2
        SettingsController.hideToTray.value = true
        // The file holds an unknown key, a tray value that is a string rather than a boolean, and
        // both the new and the old exit keys.
        File("settings.json").writeText("""{"exit_new": 2, "exit": 0, "unknown": 1, "tray": "yes", "download": 32}""")
        loadSettings()
        assertEquals(0, SettingsController.exit.value, "the old exit key lowers the choice")
        assertEquals(true, SettingsController.hideToTray.value, "a value of the wrong type is ignored")
        assertEquals(32, SettingsController.downloadSpeed.value)
        File("settings.json").writeText("""{"exit_new": 0, "exit": 2}""")
        loadSettings()
        // Both cases agree with keeping the smaller of exit_new and exit: 2 and 0 give 0, and 0
        // and 2 give 0.
        assertEquals(0, SettingsController.exit.value, "the old exit key never raises it")
        // Without the file, the one kept by the last save is read
        File("settings.json").renameTo(File("settings.json.old"))
        File("settings.json.old").writeText("""{"download": 16}""")
        loadSettings()
        assertEquals(16, SettingsController.downloadSpeed.value)
        // The exit choice goes back to 2, the value TestLauncher.start sets so a game start cannot
        // end the JVM.
        SettingsController.exit.value = 2
    }

    @Test
    fun `the exit waits for a running save, and later work waits for the end`() {
        val lock = ExitLock()
        val saved = CountDownLatch(1)
        val started = CountDownLatch(1)
        // The work block holds the lock until saved opens, and started makes sure the work is
        // under way before the exit is requested.
        thread(isDaemon = true) { lock.work { started.countDown(); saved.await() } }
        started.await()
        val exit = thread(isDaemon = true) { lock.exit() }
        // WAITING shows that the exit thread is blocked inside exit rather than not yet started.
        waitFor("the exit to wait") { exit.state == Thread.State.WAITING }
        // A wait may also end without a notify
        synchronized(lock) { (lock as java.lang.Object).notifyAll() }
        exit.join(500)
        // Even after the notify, the exit must still be waiting while the save runs.
        assertTrue(exit.isAlive, "the exit waits for the running save")
        saved.countDown()
        exit.join(5000)
        assertFalse(exit.isAlive)
        // Work requested after the exit must block for good; all threads are daemons so the
        // blocked ones cannot keep the JVM alive.
        val late = thread(isDaemon = true) { lock.work { } }
        late.join(500)
        assertTrue(late.isAlive, "work after the exit never runs")
    }
}
