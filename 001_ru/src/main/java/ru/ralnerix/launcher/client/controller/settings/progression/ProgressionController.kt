/*
 * Drives a horizontal bar that sets a Double setting between 0.0 and 1.0. Presses and drags turn
 * the pointer's x position into a fraction. updateProgress then redraws the bar, stores the
 * fraction in valueDelegate and shows the text from descProvider. onValueUpdate sends outside
 * values through the same path.
 */
package ru.ralnerix.launcher.client.controller.settings.progression

import javafx.fxml.FXML
import javafx.geometry.Insets
import javafx.scene.control.Label
import javafx.scene.layout.Border
import javafx.scene.layout.BorderImage
import javafx.scene.layout.BorderRepeat
import javafx.scene.layout.BorderWidths
import javafx.scene.layout.Region
import ru.ralnerix.launcher.client.controller.settings.SettingsEntryControllerBase
import ru.ralnerix.launcher.client.misc.imageFX
import ru.ralnerix.launcher.common.util.clamp

@Suppress("DEPRECATION")
class ProgressionController : SettingsEntryControllerBase<Double>() {

    @FXML
    private lateinit var label: Label

    @FXML
    private lateinit var progress: Region

    @FXML
    private lateinit var description: Label

    /**
     * Must be assigned before any update runs, since updateProgress reads it; ProgressionEntry
     * sets it in preProcess.
     */
    lateinit var descProvider: (Double) -> String

    @FXML
    private fun initialize() {
        progress.setOnMousePressed {
            it.consume()
            // Fraction of the actual width, e.g. x = 136 on a 544-wide bar gives 0.25; clamping
            // keeps drags past either end at 0.0 or 1.0.
            val p = it.x / progress.width
            updateProgress(p.clamp(0.0, 1.0))
        }

        progress.setOnMouseDragged {
            it.consume()
            val p = it.x / progress.width
            updateProgress(p.clamp(0.0, 1.0))
        }
    }

    override fun onValueUpdate() {
        updateProgress(valueDelegate.value)
    }

    private fun updateProgress(progress: Double) {
        // Values arriving through onValueUpdate are not clamped, so a stored value outside 0.0 to
        // 1.0 throws here.
        if (progress !in 0.0..1.0) error("Wrong progress amount: $progress")
        // Based on the preferred width, so 0.25 with prefWidth 544 gives a 136-pixel filled slice.
        val width = this.progress.prefWidth * progress
        // Two stacked border images: the track spans a fixed 544-pixel left border, and the bar
        // image is drawn over it with the computed width.
        this.progress.border =
            Border(
                BorderImage(
                    imageFX("/assets/fxml/style/image/settings_progress_track.png"),
                    BorderWidths(0.0, 0.0, 0.0, 544.0),
                    Insets.EMPTY,
                    BorderWidths(0.0, 0.0, 0.0, 544.0),
                    false,
                    BorderRepeat.REPEAT,
                    BorderRepeat.REPEAT
                ),
                BorderImage(
                    imageFX("/assets/fxml/style/image/settings_progress_bar.png"),
                    BorderWidths(0.0, 0.0, 0.0, width),
                    Insets.EMPTY,
                    BorderWidths(0.0, 0.0, 0.0, width),
                    false,
                    BorderRepeat.REPEAT,
                    BorderRepeat.REPEAT
                ),
            )

        valueDelegate.value = progress
        description.text = descProvider(progress)

    }

    override fun caption(caption: String) {
        label.text = caption
    }
}
