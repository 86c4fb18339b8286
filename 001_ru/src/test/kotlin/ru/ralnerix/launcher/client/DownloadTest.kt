package ru.ralnerix.launcher.client

import java.io.File
import java.nio.file.Files
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.TextField
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import ru.ralnerix.launcher.client.TestLauncher.fx
import ru.ralnerix.launcher.client.TestLauncher.waitFor
import ru.ralnerix.launcher.client.misc.LangManager

class DownloadTest {
    companion object {
        @BeforeAll
        @JvmStatic
        fun start() = TestLauncher.start()
    }

    private val data = File(System.getProperty("backend.data")).resolve("servers/alpha/files")

    @Test
    fun `a client downloads from the web seed into the chosen folder`() {
        TestLauncher.clean()
        val main = TestLauncher.login("player")
        val root = main.root
        val target = Files.createTempDirectory("client").toFile().resolve("alpha")
        fx { (root.lookup("#clientButton") as Button).onMouseClicked.handle(null) }
        waitFor("the install dialog") { root.lookup("#installPath") != null }
        fx {
            (root.lookup("#installPath") as TextField).text = target.path
            (root.lookup("#dialogConfirm") as Button).fire()
        }
        waitFor("the defender offer") { root.lookup("#dialogCancel") != null }
        fx { (root.lookup("#dialogCancel") as Button).fire() }
        waitFor("the download", 90) { (root.lookup("#status") as Label).text == LangManager["main.status.completed"] }
        for (name in listOf("game.sh", "world.txt", "config/options.txt")) {
            assertEquals(data.resolve(name).readText(), target.resolve(name).readText(), name)
        }
    }
}
