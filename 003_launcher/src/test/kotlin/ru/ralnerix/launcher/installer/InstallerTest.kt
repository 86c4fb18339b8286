/*
 * Tests the installer against a Backend serving the served folder, both through Main's install
 * steps and through its FXML window. start runs once per class: it starts the backend and passes
 * its address as the backend_address property. It then starts the JavaFX platform, keeps it alive
 * with no windows open and registers the default folder as the installed root. fx runs a block on
 * the JavaFX thread and waits up to 20 seconds for its value, and window loads the window the way
 * Main does. The tests write into ClientCore.roamingFolder, the working folder and current-user
 * registry values.
 */
package ru.ralnerix.launcher.installer

import backend.Backend
import it.sauronsoftware.junique.JUnique
import java.io.DataInputStream
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import javafx.application.Platform
import javafx.fxml.FXMLLoader
import javafx.scene.Scene
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.layout.Pane
import javafx.stage.Stage
import mslinks.ShellLink
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import ru.ralnerix.launcher.common.client.ClientCore
import ru.ralnerix.launcher.common.client.WinRegistry
import ru.ralnerix.launcher.common.client.findLauncherRoot

class InstallerTest {
    companion object {
        private val served = Files.createTempDirectory("served").toFile()
        private val backend = Backend(0, served, File(System.getProperty("backend.data")))

        @BeforeAll
        @JvmStatic
        fun start() {
            backend.start()
            System.setProperty("backend_address", backend.address)
            try {
                // Platform.startup throws IllegalStateException when the platform is already
                // running in this JVM, such as after another test class started it.
                Platform.startup {}
            } catch (e: IllegalStateException) {
                // started already
            }
            // Otherwise the platform would exit when the last window closes, and later fx calls
            // would never run.
            Platform.setImplicitExit(false)
            // The installer reads the installed root once a run: the default folder, installed
            ClientCore.setRoot(ClientCore.roamingFolder.resolve("EXBO").absolutePath)
            // The read has to follow setRoot; the window tests then expect this default folder to
            // be shown as already installed.
            ClientCore.launcherRootOrNull
        }
    }

    /**
     * FutureTask carries the block's result or exception back to the test thread, and get throws
     * TimeoutException after 20 seconds.
     */
    private fun <T> fx(block: () -> T): T = FutureTask(block).also { Platform.runLater(it) }.get(20, TimeUnit.SECONDS)

    /**
     * The installer's window as Main opens it.
     */
    private fun window(): Pair<Pane, MainController> = fx {
        val loader = FXMLLoader(Main::class.java.getResource("/fxml/main.fxml"))
        val pane = loader.load<Pane>()
        val controller = loader.getController<MainController>()
        controller.stage = Stage().apply { scene = Scene(pane) }
        controller.stage.show()
        pane to controller
    }

    @Test
    fun `an install downloads the launcher, moves old clients, registers and copies the files`() {
        // served holds only launcher.jar, so it is the one file the install is expected to
        // download into launcher.
        served.resolve("launcher.jar").writeText("the launcher")
        // What the installer's package holds beside it
        File("java/bin").mkdirs()
        // Files placed in the working folder, where the installer finds its package, are expected
        // to be copied into root.
        File("java/bin/tool").writeText("tool")
        for (name in listOf("icon.ico", "bootstrap.jar")) File(name).writeText(name)
        // The start program: notes the folder it was started in
        File("ExboLauncher.exe").writeText("pwd > started\n")
        // A client of the old launcher
        val old = Files.createTempDirectory("old").toFile()
        old.resolve("stalcraft").mkdirs()
        // This file under .mcgc holds the path of the old launcher's client folder, from which
        // named clients are expected to move.
        ClientCore.roamingFolder.resolve(".mcgc").apply { mkdirs() }.resolve("exboLaucnher.1").writeText(old.path)

        val root = Files.createTempDirectory("install").toFile().resolve("EXBO")
        val done = CountDownLatch(1)
        val steps = ArrayList<Double>()
        // The list gives extra shortcut paths, here one in a links folder beside root.
        Main.runInstallation(root, object : InstallationListener {
            override fun setProgress(hint: String, progress: Double) {
                steps.add(progress)
            }

            // An exception is only printed and does not count down, so a failed install shows up
            // as the 60-second wait failing.
            override fun onException(e: Exception) = e.printStackTrace()

            override fun onCompleted() = done.countDown()
        }, false, true, false, listOf(root.resolveSibling("links/EXBO.lnk").path))
        assertTrue(done.await(60, TimeUnit.SECONDS))

        assertEquals("the launcher", root.resolve("launcher/launcher.jar").readText())
        for (name in listOf("java/bin/tool", "icon.ico", "bootstrap.jar", "java/bin/ExboLauncher.exe")) assertTrue(root.resolve(name).isFile, name)
        assertTrue(root.resolve("runtime/stalcraft").isDirectory)
        // The clients file holds a count as an int, then UTF strings; here one moved client, whose
        // first string is its name.
        DataInputStream(root.resolve("runtime/clients").inputStream()).use {
            assertEquals(1, it.readInt())
            assertEquals("stalcraft", it.readUTF())
        }
        assertEquals(root.absolutePath, findLauncherRoot())
        assertEquals("EXBO Launcher", WinRegistry.readString(WinRegistry.HKEY_CURRENT_USER,
            "Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\EXBO", "DisplayName"))
        // Progress may never go down and must at some point be exactly 0.95.
        assertTrue(steps.zipWithNext().all { (a, b) -> a <= b } && 0.95 in steps, steps.toString())
        val startMenu = ClientCore.roamingFolder.resolve("Microsoft/Windows/Start Menu/Programs/EXBO.lnk")
        for (link in listOf(root.resolve("Launcher.lnk"), startMenu, root.resolveSibling("links/EXBO.lnk"))) {
            // Each shortcut, in root, in the Start Menu and at the extra path, must start in root.
            assertEquals(root.absolutePath, ShellLink(link.path).workingDir, link.path)
        }
        val started = root.resolve("started")
        for (i in 0..50) if (!started.exists()) Thread.sleep(100)
        // The start program wrote pwd into started, so this checks the install ran it with root as
        // its working folder; the loop above polls for about five seconds.
        assertEquals(root.absolutePath, started.readText().trim())
    }

    @Test
    fun `only the named clients of the old launcher move, and only once`() {
        val old = Files.createTempDirectory("old").toFile()
        // Two of the four folders are expected to move; of the two that stay, one name merely
        // contains a client name, so matching is by whole name.
        for (name in listOf("falloutcraft", "stalcraft_pts", "other", "java-stalcraft")) old.resolve(name).mkdirs()
        ClientCore.roamingFolder.resolve(".mcgc").apply { mkdirs() }.resolve("exboLaucnher.1").writeText(old.path)
        val root = Files.createTempDirectory("install").toFile()
        Main.moveClients(root)
        assertEquals(listOf("falloutcraft", "stalcraft_pts"), root.resolve("runtime").list()!!.filter { it != "clients" }.sorted())
        assertTrue(old.resolve("other").isDirectory && old.resolve("java-stalcraft").isDirectory)
        DataInputStream(root.resolve("runtime/clients").inputStream()).use {
            assertEquals(2, it.readInt())
            // Each pair is read as name, then new absolute path, so the map goes from client name
            // to where that client now lives.
            val moved = (1..2).associate { _ -> it.readUTF() to it.readUTF() }
            assertEquals(root.resolve("runtime/falloutcraft").absolutePath, moved["falloutcraft"])
        }
        // A second install leaves a client the old launcher has again where it is
        old.resolve("stalcraft").mkdirs()
        // The clients file is already there from the first move, and this second call is expected
        // to move nothing.
        Main.moveClients(root)
        assertTrue(old.resolve("stalcraft").isDirectory)
        assertFalse(root.resolve("runtime/stalcraft").exists())
    }

    @Test
    fun `the installer says when the folder holds the installed launcher`() {
        val (pane, controller) = window()
        fx { controller.initializeController(null, emptyList()) }
        assertEquals(ClientCore.roamingFolder.resolve("EXBO").absolutePath, fx { (pane.lookup("#folderLabel") as TextField).text })
        // The text area must open with the installer's message that this folder already holds an
        // install.
        assertTrue(fx { (pane.lookup("#textArea") as TextArea).text }.startsWith("В эту папку уже установлен"))
    }

    @Test
    fun `the install is refused while the launcher runs`() {
        // Holding the JUnique lock of this name in the test JVM makes a launcher appear to be
        // running.
        JUnique.acquireLock("exbo_launcher")
        try {
            val (pane, controller) = window()
            fx { controller.initializeController(null, emptyList()) }
            fx {
                pane.lookup("#continuationButton1").onMouseClicked.handle(null)
                // The refusal is a dialog, which a headless run cannot show
                runCatching { pane.lookup("#continuationButton2").onMouseClicked.handle(null) }
            }
            // The refusal must keep the window on its second stage and away from the third.
            assertTrue(fx { pane.lookup("#stagePane2").isVisible })
            assertFalse(fx { pane.lookup("#stagePane3").isVisible })
        } finally {
            // Released in finally so that later tests never see the lock held.
            JUnique.releaseLock("exbo_launcher")
        }
    }
}
