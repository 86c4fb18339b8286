/*
 * Drives the step of logging in with a code sent by mail. A background daemon launcher thread
 * sends the code, the username and RegistryManager.id to the server's /auth endpoint. The result
 * then returns to the JavaFX thread, which shows an error, opens the email confirmation stage or
 * calls finishAuth. regenCode asks the same endpoint for a new code. HTTP error codes and
 * unexpected result types both end in fallback().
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
import ru.ralnerix.launcher.client.misc.LangManager
import ru.ralnerix.launcher.client.misc.RegistryManager
import ru.ralnerix.launcher.client.misc.launcherThread
import ru.ralnerix.launcher.client.misc.makeBrightnessable
import ru.ralnerix.launcher.common.data.AuthResultType
import ru.ralnerix.launcher.common.util.HttpErrorCodeException

class MailAuthController : AuthController() {

    @FXML private lateinit var codeField: TextField
    @FXML private lateinit var enterButton: Button

    /**
     * These are AuthController's abstract UI members, which the FXML loader fills in through these
     * overrides.
     */
    @FXML override lateinit var errorFirst: Label
    @FXML override lateinit var errorSecond: Label
    @FXML override lateinit var root: Pane
    @FXML override lateinit var closeButton: Button
    @FXML override lateinit var hideButton: Button


    override fun initializeController(stage: Stage) {
        super.initializeController(stage)
        enterButton.makeBrightnessable()
    }

    /**
     * A CODE_REGENERATED result shows nothing, TOO_OFTEN_CODE_REGENERATION shows a localized
     * error, and any other result type calls fallback().
     */
    @FXML
    private fun regenCode() {
        launcherThread(isDaemon = true) {
            val result = try {
                // The values are URL-encoded so that a login or id containing '&' or '=' cannot
                // break the query string.
                sendRequest("/auth?regenerate=true&login=${URLEncoder.encode(username, "UTF-8")}&id=${URLEncoder.encode(RegistryManager.id, "UTF-8")}&protocol_version=3")
            } catch (e: HttpErrorCodeException) {
                e.printStackTrace()
                // This code runs off the JavaFX thread, so UI changes must go through
                // Platform.runLater.
                Platform.runLater { fallback() }
                return@launcherThread
            }
            // Anything other than a regeneration answer means the auth flow is broken
            if (result.type != AuthResultType.CODE_REGENERATED && result.type != AuthResultType.TOO_OFTEN_CODE_REGENERATION) {

                Platform.runLater { fallback() }
                return@launcherThread
            }
            if (result.type == AuthResultType.TOO_OFTEN_CODE_REGENERATION) Platform.runLater { showError(LangManager.get("auth.error.too_fast_code_regeneration")) }
        }
    }
    /**
     * This flag is set on the JavaFX thread in enter() and cleared by the worker thread's finally
     * block.
     */
    private var inFlight = false
    @FXML
    fun enter() {
        val code = codeField.text
        // An 8-character entry such as "12345678" shows wrong_code without sending anything, and
        // null text also fails because null != 9.
        if (code?.length != 9) return showError(LangManager.get("auth.error.wrong_code"))
        // While a request is pending, further clicks are ignored without any message.
        if (inFlight) return
        inFlight = true
        launcherThread(isDaemon = true) {
            try {
                val result = try {
                    sendRequest("/auth?code=${URLEncoder.encode(code, "UTF-8")}&login=${URLEncoder.encode(username, "UTF-8")}&id=${URLEncoder.encode(RegistryManager.id, "UTF-8")}&protocol_version=3")
                } catch (e: HttpErrorCodeException) {
                    e.printStackTrace()
                    Platform.runLater { fallback() }
                    return@launcherThread
                }
                Platform.runLater {
                    when (result.type) {
                        AuthResultType.WRONG_CODE -> showError(LangManager.get("auth.error.wrong_code"))
                        AuthResultType.EMAIL_CONFIRMATION -> {
                            // The !! throws if the server sends EMAIL_CONFIRMATION without a
                            // mailAbbreviation.
                            openStage<MailConfirmationInitialAuthController>("/assets/fxml/mail_confirmation_initial.fxml", LangManager.get("title.auth.mail_confirmation.initial"), username).mailAbbreviation = result.mailAbbreviation!!
                        }
                        // An OK result requires both token and session to be non-null, or the !!
                        // throws.
                        AuthResultType.OK -> finishAuth(result.token!!, result.session!!, result.licenseAccepted, result.newEmail, result.newEmailHash, result.mailAbbreviation, result.untilChangingFinish)
                        else -> fallback()
                    }
                }
            } finally {
                // The finally block clears inFlight even after an early return on an HTTP error.
                inFlight = false
            }
        }
    }
}
