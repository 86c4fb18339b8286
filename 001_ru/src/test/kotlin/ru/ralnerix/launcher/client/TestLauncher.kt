package ru.ralnerix.launcher.client

import backend.Backend
import java.io.File
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import javafx.application.Platform
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.Labeled
import javafx.stage.Stage
import javafx.stage.Window
import ru.ralnerix.launcher.client.controller.main.MainController

/**
 * Runs the launcher in the test JVM: the backend stand-in on a free port (the launcher's settings
 * point at it), the JavaFX toolkit headless, and helpers to drive the windows.
 */
object TestLauncher {
    val backend: Backend by lazy {
        Backend(0, File("launcher-files").apply { mkdirs() }, File(System.getProperty("backend.data"))).also {
            it.start()
            System.setProperty("backend_address", it.address)
            System.setProperty("ip_api_address", it.address)
        }
    }

    fun start() {
        backend
        try {
            Platform.startup {}
        } catch (e: IllegalStateException) {
            // already started by another test class
        }
        Platform.setImplicitExit(false)
    }

    /**
     * Forgets what earlier tests left in the registry and the working folder.
     */
    fun clean() {
        File(System.getenv("REG_STORE")).delete()
        File(".").listFiles()!!.filter { it.name != "launcher-files" && it.name != "logs" }.forEach { it.deleteRecursively() }
    }

    fun <T> fx(block: () -> T): T {
        val task = FutureTask(block)
        Platform.runLater(task)
        return task.get(20, TimeUnit.SECONDS)
    }

    fun waitFor(what: String, seconds: Long = 30, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!fx(condition)) {
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
            Thread.sleep(100)
        }
    }

    fun windows(): List<Stage> = fx { Window.getWindows().filterIsInstance<Stage>().filter { it.isShowing } }

    fun <T : Node> Parent.find(selector: String): T? = fx {
        @Suppress("UNCHECKED_CAST")
        lookup(selector) as T?
    }

    fun Parent.texts(): List<String> = fx { lookupAll(".labeled").mapNotNull { (it as? Labeled)?.text } }

    fun Parent.button(text: String): Button = fx { lookupAll(".button").map { it as Button }.first { it.text == text } }

    /**
     * Opens the login window as the launcher does at its start.
     */
    fun openLogin(): Stage = fx { Stage().also { Main.openInitialAuth(it) } }

    /**
     * Logs in through the login window and waits for the main window with its servers.
     */
    fun login(login: String, password: String = "secret"): MainController {
        val stage = openLogin()
        fx {
            stage.scene.root.lookup("#loginField").let { (it as javafx.scene.control.TextField).text = login }
            stage.scene.root.lookup("#passwordField").let { (it as javafx.scene.control.TextField).text = password }
            (stage.scene.root.lookup("#enterButton") as Button).fire()
        }
        waitFor("the main window") { MainController.instance?.servers?.isNotEmpty() == true }
        return MainController.instance!!
    }
}
