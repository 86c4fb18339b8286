package ru.ralnerix.launcher.client

import backend.Backend
import java.io.File
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import javafx.application.Platform
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.Labeled
import javafx.scene.control.TextField
import javafx.stage.Stage
import javafx.stage.Window
import ru.ralnerix.launcher.client.controller.main.MainController
import ru.ralnerix.launcher.client.controller.settings.SettingsController

/**
 * Runs the launcher in the test JVM: the backend stand-in on a free port (the launcher's settings
 * point at it), the JavaFX toolkit headless, and helpers to drive the windows.
 */
object TestLauncher {
    /**
     * Lazy, so every test class in this JVM shares one backend, started on first use. Port 0 lets
     * the system pick a free port, and the system properties make the launcher's settings point at
     * it.
     */
    val backend: Backend by lazy {
        Backend(0, File("launcher-files").apply { mkdirs() }, File(System.getProperty("backend.data"))).also {
            it.start()
            System.setProperty("backend_address", it.address)
            System.setProperty("ip_api_address", it.address)
        }
    }

    /**
     * Also forgets what earlier tests left in the registry, the working folder and the windows.
     */
    fun start() {
        // Reading the property starts the backend before anything in the launcher reads those
        // addresses.
        backend
        try {
            Platform.startup {}
        } catch (e: IllegalStateException) {
            // already started by another test class
        }
        // With implicit exit on, hiding the last window would end the toolkit, and it cannot be
        // started again in the same JVM.
        Platform.setImplicitExit(false)
        fx { Window.getWindows().toList().forEach { it.hide() } }
        // Throws if REG_STORE is unset, since File rejects a null path.
        File(System.getenv("REG_STORE")).delete()
        // Everything in the working folder goes except launcher-files, which the backend serves,
        // and logs.
        File(".").listFiles()!!.filter { it.name != "launcher-files" && it.name != "logs" }.forEach { it.deleteRecursively() }
        // A test must never end the JVM by starting a game
        SettingsController.exit.value = 2
    }

    /**
     * Runs the block on the FX thread and waits up to 20 s for it. On that thread it runs
     * directly, because waiting for a queued task there would never end. A failing block surfaces
     * as ExecutionException.
     */
    fun <T> fx(block: () -> T): T {
        if (Platform.isFxApplicationThread()) return block()
        val task = FutureTask(block)
        Platform.runLater(task)
        return task.get(20, TimeUnit.SECONDS)
    }

    /**
     * Polls every 100 ms on the FX thread. The timeout message lists the main window's texts, so a
     * failure shows what was actually on screen.
     */
    fun waitFor(what: String, seconds: Long = 30, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!fx(condition)) {
            if (System.currentTimeMillis() > end) {
                throw AssertionError("Timed out waiting for $what; the window shows ${fx { MainController.instance?.root?.texts() }}")
            }
            Thread.sleep(100)
        }
    }

    /**
     * The root of the showing window that holds the node, once there is one.
     */
    fun awaitWindow(selector: String): Parent {
        var root: Parent? = null
        waitFor("a window with $selector") {
            // If several showing windows hold the node, the last one in the window list wins.
            root = Window.getWindows().filter { it.isShowing }.map { it.scene.root }.lastOrNull { it.lookup(selector) != null }
            root != null
        }
        return root!!
    }

    /**
     * Texts of the labels and buttons under the node; call on the FX thread.
     */
    fun Parent.texts(): List<String> = lookupAll("*").mapNotNull { (it as? Labeled)?.text }

    /**
     * Throws NoSuchElementException when no button has exactly that text.
     */
    fun Parent.button(text: String): Button = lookupAll(".button").map { it as Button }.first { it.text == text }

    fun Parent.type(selector: String, text: String) {
        (lookup(selector) as TextField).text = text
    }

    fun Parent.fire(selector: String) = (lookup(selector) as Button).fire()

    /**
     * Opens the login window as the launcher does at its start and submits the login.
     */
    fun submitLogin(login: String, password: String = "secret", autoLogin: Boolean = false): Parent {
        // The stage is created on the FX thread, as JavaFX requires.
        val stage = fx { Stage().also { Main.openInitialAuth(it) } }
        fx {
            stage.scene.root.type("#loginField", login)
            stage.scene.root.type("#passwordField", password)
            (stage.scene.root.lookup("#autoAuthBox") as javafx.scene.control.CheckBox).isSelected = autoLogin
            stage.scene.root.fire("#enterButton")
        }
        return stage.scene.root
    }

    /**
     * Waits for a main window other than the one that was open before, with its servers.
     */
    fun awaitMain(before: MainController? = null): MainController {
        // The identity check means a main window left from an earlier login does not count as the
        // new one.
        waitFor("the main window") { MainController.instance.let { it != null && it !== before && it.servers.isNotEmpty() } }
        return MainController.instance!!
    }

    fun login(login: String = "player"): MainController {
        // This is taken before submitting, so awaitMain waits for a window created after it.
        val before = MainController.instance
        submitLogin(login)
        return awaitMain(before)
    }
}
