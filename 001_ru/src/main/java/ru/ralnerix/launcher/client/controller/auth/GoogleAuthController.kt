/*
 * Handles the code step of login: the typed code is sent with the username and the RegistryManager
 * id to the auth endpoint on a worker thread. The reply is handled on the JavaFX thread, which
 * finishes login, opens mail confirmation, shows a wrong-code error or falls back. The inFlight
 * flag allows one request at a time; it is set before the thread starts and cleared after each
 * outcome.
 */
package ru.ralnerix.launcher.client.controller.auth

import java.net.URLEncoder

import javafx.application.Platform
import javafx.fxml.FXML
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.Pane
import javafx.stage.Stage

import ru.ralnerix.launcher.client.controller.auth.confirmation.MailConfirmationInitialAuthController
import ru.ralnerix.launcher.client.misc.launcherThread
import ru.ralnerix.launcher.client.misc.makeBrightnessable
import ru.ralnerix.launcher.client.misc.LangManager
import ru.ralnerix.launcher.client.misc.RegistryManager
import ru.ralnerix.launcher.common.data.AuthResultType
import ru.ralnerix.launcher.common.util.HttpErrorCodeException

class GoogleAuthController : AuthController() {
    @FXML
    private lateinit var codeField: TextField
    @FXML
    override lateinit var root: Pane

    @FXML
    override lateinit var hideButton: Button
    @FXML
    override lateinit var closeButton: Button
    @FXML
    override lateinit var errorFirst: Label
    @FXML
    override lateinit var errorSecond: Label

    @FXML
    private lateinit var enterButton: Button

    override fun initializeController(stage: Stage) {
        super.initializeController(stage)
        enterButton.makeBrightnessable()
    }

    @FXML
    private fun onEnter() {
        val secret = codeField.text
        // An empty code is rejected here without a request and without touching inFlight.
        if (secret.isEmpty()) {
            showError(LangManager.get("auth.error.empty_code"))
            return
        }
        // Presses while a request is pending are ignored.
        if (inFlight) return
        inFlight = true
        launcherThread(isDaemon = true) {
            try {
                // Each parameter is URL-encoded as UTF-8, so spaces or an ampersand in the code or
                // username cannot split the query; protocol_version is fixed at 3.
                val result = sendRequest("/auth?secret=${URLEncoder.encode(secret, "UTF-8")}&login=${URLEncoder.encode(username, "UTF-8")}&id=${URLEncoder.encode(RegistryManager.id, "UTF-8")}&protocol_version=3")
                Platform.runLater {
                    when (result.type) {
                        // The OK result is expected to carry a token and session; if either is
                        // null, the !! throws inside runLater and inFlight is not reset.
                        AuthResultType.OK -> finishAuth(result.token!!, result.session!!, result.licenseAccepted, result.newEmail, result.newEmailHash, result.mailAbbreviation, result.untilChangingFinish)
                        // Opens the mail-confirmation window for the same username and passes it
                        // the mail abbreviation from the result.
                        AuthResultType.EMAIL_CONFIRMATION -> {
                            openStage<MailConfirmationInitialAuthController>("/assets/fxml/mail_confirmation_initial.fxml", LangManager.get("title.auth.mail_confirmation.initial"), username).mailAbbreviation = result.mailAbbreviation!!
                        }
                        // A rejected code shows an error and leaves this window open, so the user
                        // can try again.
                        AuthResultType.INVALID_GOOGLE_SECRET -> showError(LangManager.get("auth.error.wrong_code"))
                        else -> fallback()
                    }
                    inFlight = false
                }
            } catch (e: HttpErrorCodeException) {
                e.printStackTrace()
                Platform.runLater { fallback() }
                // In the error paths inFlight is reset on the worker thread, which may happen
                // before the queued fallback has run.
                inFlight = false
            } catch (e: Exception) {
                e.printStackTrace()
                Platform.runLater {
                    showError(e.toString())
                    fallback()
                }
                inFlight = false
            }
        }
    }

    /**
     * It is read and written on both the JavaFX thread and the worker thread.
     */
    private var inFlight = false

}
