/*
 * Drives a three-pane JavaFX installer window and reports on an installation that
 * Main.runInstallation performs. The caller sets stage and lets FXML inject the controls, then
 * calls initializeController. That call adds hover highlighting and window dragging, and wires the
 * buttons so the user goes from pane 1 to pane 2, takes the JUnique lock, and then starts the
 * installation on pane 3. The chooser, analyzeFolder and the installation call all read the same
 * rootFolder field. The listener callbacks update the progress bar on the FX thread, show errors
 * in a dialog, and end the process on success.
 */
package ru.ralnerix.launcher.installer

import it.sauronsoftware.junique.AlreadyLockedException
import it.sauronsoftware.junique.JUnique

import java.io.File
import java.io.InputStream

import javafx.application.Platform
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.fxml.FXML
import javafx.geometry.Insets
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.Label
import javafx.scene.control.ProgressBar
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.effect.ColorAdjust
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.input.MouseEvent
import javafx.scene.layout.Border
import javafx.scene.layout.BorderImage
import javafx.scene.layout.BorderRepeat
import javafx.scene.layout.BorderWidths
import javafx.scene.layout.Pane
import javafx.stage.DirectoryChooser
import javafx.stage.Stage

import kotlin.math.max
import kotlin.math.min
import kotlin.system.exitProcess

import ru.ralnerix.launcher.common.client.ClientCore
import ru.ralnerix.launcher.common.util.clamp

/**
 * Passed to Main.runInstallation as the InstallationListener, so the installation reports its
 * progress and result back through the override methods below.
 */
class MainController : InstallationListener {
    companion object {
        private const val default = "Выберите путь установки Falloutcraft Launcher."
        private const val errored = "В эту папку уже установлен Falloutcraft Launcher! Нажмите далее, если хотите переустановить."
    }

    /**
     * Must be assigned before initializeController runs, because that method reads stage.scene
     * right away.
     */
    lateinit var stage: Stage

    @FXML private lateinit var continuationButton1: Button
    @FXML private lateinit var continuationButton2: Button
    @FXML private lateinit var folderLabel: TextField
    @FXML private lateinit var chooseFolderButton: ImageView
    @FXML private lateinit var stagePane1: Pane
    @FXML private lateinit var stagePane2: Pane
    @FXML private lateinit var stagePane3: Pane
    @FXML private lateinit var progressBar: ProgressBar
    @FXML private lateinit var status: Label
    @FXML private lateinit var desktopShortcut: CheckBox
    @FXML private lateinit var startUpShortcut: CheckBox
    @FXML private lateinit var textArea: TextArea
    /**
     * Starts under the roaming folder. The chooser or the argument to initializeController can
     * replace it later.
     */
    private var rootFolder = ClientCore.roamingFolder.resolve("FALLOUTCRAFT")
    private var hasLauncherLock = false // Whether this process already holds the launcher lock

    fun initializeController(rootFolder: File?, additionalLinks: List<String>) {

        chooseFolderButton.makeBrightnessable(0.1)
        continuationButton1.makeBrightnessable(0.1)
        continuationButton2.makeBrightnessable(0.1)

        folderLabel.text = this.rootFolder.absolutePath
        analyzeFolder(this.rootFolder)

        // Window dragging: remember the last pointer position and move the stage by the delta
        val prevPressed = arrayOf(-1.0, -1.0)
        stage.scene.setOnMousePressed { prevPressed[0] = it.screenX; prevPressed[1] = it.screenY }
        stage.scene.setOnMouseReleased { prevPressed[0] = -1.0; prevPressed[1] = -1.0 }
        stage.scene.setOnMouseDragged {
            if (prevPressed[0] == -1.0 || prevPressed[1] == -1.0) return@setOnMouseDragged
            val (clickedX, clickedY) = prevPressed
            val xDelta = it.screenX - clickedX
            val yDelta = it.screenY - clickedY
            // The reference point moves after each event, so every delta is incremental: a press
            // at x=100 and drags to 105 and then 107 move the stage by 5 and then by 2.
            prevPressed[0] = it.screenX
            prevPressed[1] = it.screenY
            stage.x += xDelta
            stage.y += yDelta
        }

        continuationButton1.setOnMouseClicked {
            stagePane1.isVisible = false
            stagePane2.isVisible = true
        }
        continuationButton2.setOnMouseClicked {
            // The pane only switches once the lock is held. If the lock fails, pane 2 stays
            // visible and the user can click again.
            if (!tryAcquireLock()) {
                ClientCore.showErrorDialog("Falloutcraft Launcher уже запущен. Закройте его перед повторной установкой.")
                return@setOnMouseClicked
            }
            stagePane2.isVisible = false
            stagePane3.isVisible = true
            Main.runInstallation(this.rootFolder, this, desktopShortcut.isSelected, startUpShortcut.isSelected, false, additionalLinks)
        }
        // A non-null folder skips both choice panes and starts the installation at once, using the
        // checkboxes' current states.
        if (rootFolder != null) {
            this.rootFolder = rootFolder
            stagePane1.isVisible = false
            stagePane2.isVisible = false
            stagePane3.isVisible = true
            Main.runInstallation(rootFolder, this, desktopShortcut.isSelected, startUpShortcut.isSelected, false, additionalLinks)
        }
    }

    override fun onException(e: Exception) {
        ClientCore.showErrorDialog("Не получилось установить Falloutcraft Launcher.\nСвяжитесь с администрацией", e)
    }

    override fun setProgress(hint: String, progress: Double) {
        // The listener may be called from another thread, so runLater hands the UI changes to the
        // JavaFX application thread.
        Platform.runLater {
            setProgress(progress)
            status.text = hint
        }
    }

    override fun onCompleted() {
        // A finished installation ends the whole JVM with status 0.
        exitProcess(0)
    }


    private fun setProgress(progress: Double) {
        // Saturation is (progress-1)*1.3, so the bar starts grey and reaches full colour at 1.0.
        // For example, progress 0.5 gives -0.65.
        progressBar.effect = ColorAdjust(0.0, (progress-1.0) * 1.3, 0.0, 0.0)
        progressBar.progress = progress
        // The left image is limited to 751 px (833-82), and the 82 px right cap grows only over
        // the last 82 px. At 0.5, fullSize is 416.5, so leftSize is 416 and rightSize is 0. At
        // 0.95, fullSize is 791.35, so leftSize is 751 and rightSize is 40.35, which becomes 40
        // after clamping and truncation.
        val maxWidth = 833.0
        val fullSize = progress * maxWidth
        val rightSize = max(fullSize + 82 - maxWidth, 0.0)
        val leftSize = min(maxWidth - 82, fullSize).toInt().toDouble()
        // Expects the second child of the progress bar's skin to be a Pane. The cast throws if it
        // is not.
        val bg = progressBar.childrenUnmodifiable[1] as Pane
        bg.border = Border(
                BorderImage(input("/fxml/style/image/download_progress_bar.png").use(::Image),
                        BorderWidths(0.0, 0.0, 0.0, leftSize),
                        Insets(.0, .0, .0, 0.0),
                        BorderWidths(0.0, 0.0, 0.0, leftSize),
                        false,
                        BorderRepeat.REPEAT,
                        BorderRepeat.STRETCH),
                BorderImage(input("/fxml/style/image/download_progress_bar_right.png").use(::Image),
                        BorderWidths(.0, .0, .0, rightSize.clamp(.0, 82.0).toInt().toDouble()),
                        Insets(0.0, .0, .0, maxWidth - 82),
                        BorderWidths(0.0, .0, .0, rightSize.clamp(.0, 82.0).toInt().toDouble()),
                        false,
                        BorderRepeat.ROUND,
                        BorderRepeat.ROUND))



    }

    /**
     * Replaces any existing mouse-entered and mouse-exited handlers on the node. It returns the
     * node so calls can be chained.
     */
    fun <T: Node> T.makeBrightnessable(addition: Double = 0.4): T {
        fun lighter(node: Node) = EventHandler<MouseEvent> { node.effect = ColorAdjust(0.0, 0.0, addition, 0.0) }
        fun extinguisher(node: Node) = EventHandler<MouseEvent> { node.effect = null }
        setOnMouseEntered(lighter(this))
        setOnMouseExited(extinguisher(this))
        return this
    }

    @FXML private fun onHide() { stage.isIconified = true }

    @FXML private fun onClose(event: ActionEvent): Nothing = exitProcess(0)

    @FXML private fun onChooseFolder() {
        val folder = DirectoryChooser().run {
            // The dialog opens in the parent of the current root, but only when that parent exists
            // and is not a file.
            val initial = rootFolder.parentFile
            if (initial.exists() && !initial.isFile) initialDirectory = initial
            title = "Выберите корневую директорию"
            showDialog(stage)
        }
        if (folder != null) {
            // If Native.checkAccessible returns false, the previous rootFolder and label are kept.
            if (!Native.checkAccessible(folder.absolutePath)) {
                ClientCore.showErrorDialog("Невозможно установить Falloutcraft Launcher в эту папку")
                return
            }
            // A fixed subfolder is added to the chosen directory, so the install always goes into
            // a folder of its own.
            rootFolder = folder.resolve("FALLOUTCRAFT")
            analyzeFolder(rootFolder)
            folderLabel.text = rootFolder.absolutePath
        }

    }

    private fun analyzeFolder(rootFolder: File) {
        // A match with the existing launcher root shows the reinstall notice in blue. A null root
        // never matches, so the default prompt is shown.
        if (ClientCore.launcherRootOrNull == rootFolder.absolutePath) {
            textArea.text = errored
            textArea.style = "-fx-text-fill: #2c779e"
        } else {
            textArea.text = default
            textArea.style = ""
        }
    }

    /**
     * A missing resource throws IllegalStateException with the path in its message.
     */
    private fun input(path: String): InputStream = Main::class.java.getResourceAsStream(path) ?: error("$path not found")

    /**
     * Synchronized, so concurrent callers see the flag consistently. Once the lock is held, later
     * calls return true without calling JUnique again, and this class never releases the lock.
     */
    @Synchronized private fun tryAcquireLock(): Boolean {
        if (hasLauncherLock) return true
        try {
            JUnique.acquireLock("fc_launcher")
            hasLauncherLock = true
            return true
        } catch (e: AlreadyLockedException) {
            return false
        }
    }
}
