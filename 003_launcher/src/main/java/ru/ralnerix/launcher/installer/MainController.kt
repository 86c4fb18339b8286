/*
 * Drives a three-pane installer window: pick a folder, pick shortcut options, then watch progress.
 * initializeController sets up hover highlighting, window dragging and the continue buttons. If a
 * folder is passed in, it jumps straight to the progress pane and calls Main.runInstallation. The
 * controller is also the InstallationListener, so the installer reports progress, errors and
 * completion back to it, and progress updates are posted to the JavaFX thread. The rootFolder
 * field is shared by the folder chooser, the folder check text and the installation call.
 */
package ru.ralnerix.launcher.installer

import it.sauronsoftware.junique.AlreadyLockedException
import it.sauronsoftware.junique.JUnique
import java.io.File
import javafx.application.Platform
import javafx.event.ActionEvent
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

class MainController : InstallationListener {
    /**
     * Must be assigned before initializeController, which attaches handlers to stage.scene.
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
     * Default target; onChooseFolder replaces it with the chosen folder plus "EXBO", and a
     * non-null argument to initializeController overrides it.
     */
    private var rootFolder = ClientCore.roamingFolder.resolve("EXBO")
    /**
     * Once true, tryAcquireLock skips JUnique, so clicking continue again does not fail on the
     * lock this process already holds.
     */
    private var hasLauncherLock = false

    /**
     * Brightens the node while the pointer is over it and clears its effect on exit, so any other
     * effect set on the node is lost; returns the receiver for chaining.
     */
    fun <T: Node> T.makeBrightnessable(addition: Double = 0.4): T {
        setOnMouseEntered { effect = ColorAdjust(0.0, 0.0, addition, 0.0) }
        setOnMouseExited { effect = null }
        return this
    }
    
    fun initializeController(rootFolder: File?, additionalLinks: List<String>) {
        chooseFolderButton.makeBrightnessable(0.1)
        continuationButton1.makeBrightnessable(0.1)
        continuationButton2.makeBrightnessable(0.1)
        
        // Shows and checks the default folder even when a folder argument is given, because that
        // argument is only applied further down.
        folderLabel.text = this.rootFolder.absolutePath
        analyzeFolder(this.rootFolder)
        
        
        // Window can only be dragged when grabbed within the strip at scene y 7..25
        var clickedX = -1.0
        var clickedY = -1.0
        stage.scene.setOnMousePressed { if (it.sceneY.toInt() in 7..25) {
            clickedX = it.screenX
            clickedY = it.screenY
        }}
        // Putting -1 back ends the drag; a press outside the strip leaves both values at -1, so
        // dragging does nothing.
        stage.scene.setOnMouseReleased { clickedX = -1.0; clickedY = -1.0 }
        stage.scene.setOnMouseDragged { 
            if (clickedX != -1.0 && clickedY != -1.0) {
                val xDelta = it.screenX - clickedX
                val yDelta = it.screenY - clickedY
                // Moving the anchor on each event keeps the deltas step by step: a pointer moving
                // from x 100 to 103 to 107 shifts the stage by 3, then by 4.
                clickedX = it.screenX
                clickedY = it.screenY
                
                stage.x += xDelta
                stage.y += yDelta
            }
        }
        
        continuationButton1.setOnMouseClicked { _ ->
            stagePane1.isVisible = false
            stagePane2.isVisible = true
        }
        continuationButton2.setOnMouseClicked { _ ->
            if (!tryAcquireLock()) {
                ClientCore.showErrorDialog("EXBO Launcher уже запущен. Закройте его перед повторной установкой.")
                return@setOnMouseClicked
            }
            stagePane2.isVisible = false
            stagePane3.isVisible = true
            Main.runInstallation(this.rootFolder, this, desktopShortcut.isSelected, startUpShortcut.isSelected, false, additionalLinks)
        }
        
        // This path skips the lock check and takes the checkboxes as they are when the window is
        // first set up.
        if (rootFolder != null) {
            this.rootFolder = rootFolder
            stagePane1.isVisible = false
            stagePane2.isVisible = false
            stagePane3.isVisible = true
            Main.runInstallation(rootFolder, this, desktopShortcut.isSelected, startUpShortcut.isSelected, false, additionalLinks)
        }
    }

    override fun onException(e: Exception) {
        ClientCore.showErrorDialog("Не получилось установить EXBO Launcher.\nСвяжитесь с администрацией", e)
    }

    /**
     * Can be called from the installation's thread; runLater defers the UI writes to the FX
     * thread.
     */
    override fun setProgress(hint: String, progress: Double) {
        Platform.runLater { 
            setProgress(progress)
            status.text = hint
        }
    }

    override fun onCompleted() {
        exitProcess(0)
    }

    @Synchronized
    private fun tryAcquireLock(): Boolean {
        if (hasLauncherLock) return true
        return try {
            JUnique.acquireLock("exbo_launcher")
            hasLauncherLock = true
            true
        } catch (e: AlreadyLockedException) {
            false
        }
    }
    
    private fun setProgress(progress: Double) {
        // Saturation is (progress - 1) * 1.3: at 0.5 it is -0.65, and at 1.0 it is 0, so the bar
        // gains colour as it fills.
        progressBar.effect = ColorAdjust(0.0, (progress - 1.0) * 1.3, 0.0, 0.0)
        progressBar.progress = progress
        val width = 833.0
        
        val targetSize = progress * width
        
        // At 0.5: target is 416.5, delta is negative, so right is 0 and left is 416. At 0.95:
        // target is 791.35, delta is 40.35, so right is 40 px and left is min(751, 791.35) = 751.
        val delta = targetSize + 82 - width
        
        val rightSize = max(delta, 0.0)
        val leftSize = min(width - 82, targetSize).toInt()
        
        // Expects the bar's skin to have a Pane as child 1; the cast throws otherwise.
        val bg = progressBar.childrenUnmodifiable[1] as Pane
        // The left image covers leftSize px from the left edge; the right image is inset to start
        // at width - 82 and covers at most 82 px.
        bg.border = Border(
                BorderImage(
                        input("/fxml/style/image/download_progress_bar.png").use(::Image),
                        BorderWidths(0.0, 0.0, 0.0, leftSize.toDouble()),
                        Insets(0.0, 0.0, 0.0, 0.0),
                        BorderWidths(0.0, 0.0, 0.0, leftSize.toDouble()),
                        false,
                        BorderRepeat.REPEAT,
                        BorderRepeat.STRETCH
                ),
                BorderImage(
                        input("/fxml/style/image/download_progress_bar_right.png").use(::Image),
                        BorderWidths(0.0, 0.0, 0.0, rightSize.clamp(0.0, 82.0).toInt().toDouble()),
                        Insets(0.0, 0.0, 0.0, width - 82),
                        BorderWidths(0.0, 0.0, 0.0, rightSize.clamp(0.0, 82.0).toInt().toDouble()),
                        false,
                        BorderRepeat.ROUND,
                        BorderRepeat.ROUND
                )
        )
    }
    
    
    
    @FXML
    private fun onHide() {
        stage.isIconified = true
    }
    
    @FXML
    private fun onClose(event: ActionEvent) {
        exitProcess(0)
    }
    
    @FXML
    private fun onChooseFolder() {
        val chooser = DirectoryChooser()
        val initial = rootFolder.parentFile
        // The parent of the EXBO folder is used as the start folder only when it exists and is not
        // a file.
        if (initial.exists() && !initial.isFile) chooser.initialDirectory = initial
        chooser.title = "Выберите корневую директорию"
        // Cancelling returns null and leaves everything unchanged.
        val folder = chooser.showDialog(stage) ?: return
        val absolutePath = folder.absolutePath
        
        // A rejected folder leaves rootFolder and the label as they were.
        if (!Native.checkAccessible(absolutePath)) {
            ClientCore.showErrorDialog("Невозможно установить EXBO Launcher в эту папку")
            return
        }
        
        rootFolder = folder.resolve("EXBO")
        analyzeFolder(rootFolder)
        folderLabel.text = rootFolder.absolutePath
    }
    
    private fun analyzeFolder(rootFolder: File) {
        // Compares absolute path strings; a match shows the reinstall warning in blue.
        if (ClientCore.launcherRootOrNull == rootFolder.absolutePath) {
                textArea.text = errored
                textArea.style = "-fx-text-fill: #2c779e"
        } else {
            textArea.text = default
            textArea.style = ""
        }
    }
    
    
    /**
     * Resolves the path against Main's class; a missing resource throws IllegalStateException.
     * setProgress reopens both images on every call, and use closes each stream after the Image
     * reads it.
     */
    private fun input(path: String) = Main::class.java.getResourceAsStream(path) ?: error("$path not found")
    
    companion object {
        private const val default = "Выберите путь установки EXBO Launcher."
        private const val errored = "В эту папку уже установлен EXBO Launcher! Нажмите далее, если хотите переустановить."
    }
}
