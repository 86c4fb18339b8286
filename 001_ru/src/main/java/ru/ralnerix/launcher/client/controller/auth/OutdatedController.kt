/*
 * Shows a screen with a download button. After the base controller setup, it gives the button its
 * brightness effect and makes it open a fixed download page URL through openUrl. The other
 * overridden fields are AuthController's abstract UI members, which the FXML loader fills in.
 */
package ru.ralnerix.launcher.client.controller.auth

import javafx.fxml.FXML
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.layout.Pane
import javafx.stage.Stage

import ru.ralnerix.launcher.client.misc.makeBrightnessable
import ru.ralnerix.launcher.client.misc.openUrl

class OutdatedController : AuthController() {
    @FXML override lateinit var errorFirst: Label
    @FXML override lateinit var errorSecond: Label
    @FXML override lateinit var root: Pane
    @FXML override lateinit var closeButton: Button
    @FXML override lateinit var hideButton: Button
    @FXML private lateinit var downloadButton: Button

    override fun initializeController(stage: Stage) {
        super.initializeController(stage)
        downloadButton.makeBrightnessable()
        downloadButton.setOnAction {
            openUrl("https://game.example/#play")
        }
    }
}
