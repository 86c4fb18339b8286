/*
 * Checks that this branding of the installer proposes its own folder under the roaming folder and
 * its own prompt text. The window is loaded and initialised on the JavaFX thread, and a FutureTask
 * carries the folder field and text area back within 20 seconds.
 */
package ru.ralnerix.launcher.installer

import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import javafx.application.Platform
import javafx.fxml.FXMLLoader
import javafx.scene.Scene
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.layout.Pane
import javafx.stage.Stage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import ru.ralnerix.launcher.common.client.ClientCore

class SecondBrandingTest {

    @Test
    fun `the installer's window installs this branding into its own folder`() {
        // Unlike InstallerTest, no IllegalStateException is caught here, so this test expects to
        // be the first JavaFX start in its JVM.
        Platform.startup {}
        val task = FutureTask {
            val loader = FXMLLoader(Main::class.java.getResource("/fxml/main.fxml"))
            val pane = loader.load<Pane>()
            val controller = loader.getController<MainController>()
            controller.stage = Stage().apply { scene = Scene(pane) }
            controller.initializeController(null, emptyList())
            (pane.lookup("#folderLabel") as TextField).text to (pane.lookup("#textArea") as TextArea).text
        }
        Platform.runLater(task)
        val (folder, text) = task.get(20, TimeUnit.SECONDS)
        assertEquals(ClientCore.roamingFolder.resolve("FALLOUTCRAFT").absolutePath, folder)
        assertEquals("Выберите путь установки Falloutcraft Launcher.", text)
    }
}
