/*
 * Runs the e-mail confirmation window, which has three panes, and show keeps exactly one of them
 * visible. "Yes" asks the backend to send a code to the current address; a new address asks for a
 * change plus a code. Both answers go to onCodeSent, which moves to the code pane. The entered
 * code is sent together with the hwid, and an OK answer finishes the login through finishAuth.
 * Every request goes through request, which disables the whole window, runs on a daemon thread and
 * hands the result back on the FX thread. The login sent is the base class's username, which
 * InitialAuthController sets before it opens this window.
 */
package ru.ralnerix.launcher.client.controller.auth.confirmation

import java.net.URLEncoder
import javafx.application.Platform
import javafx.fxml.FXML
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.Pane
import ru.ralnerix.launcher.client.Native
import ru.ralnerix.launcher.client.controller.auth.AuthController
import ru.ralnerix.launcher.client.misc.LangManager
import ru.ralnerix.launcher.client.misc.RegistryManager
import ru.ralnerix.launcher.client.misc.launcherThread
import ru.ralnerix.launcher.common.data.AuthResult
import ru.ralnerix.launcher.common.data.AuthResultType

/**
 * The account's e-mail address must be confirmed: the user says whether the shown address is
 * theirs (a code is sent there) or gives a new one (the code goes there), then enters the code.
 */
class MailConfirmationInitialAuthController : AuthController() {
    /**
     * These overrides are the views the base AuthController uses; they are injected by their
     * fx:id.
     */
    @FXML override lateinit var root: Pane
    @FXML override lateinit var closeButton: Button
    @FXML override lateinit var hideButton: Button
    @FXML override lateinit var errorFirst: Label
    @FXML override lateinit var errorSecond: Label
    @FXML private lateinit var info: Label
    @FXML private lateinit var questionPane: Pane
    @FXML private lateinit var mailPane: Pane
    @FXML private lateinit var codePane: Pane
    @FXML private lateinit var mailField: TextField
    @FXML private lateinit var codeField: TextField

    /**
     * The initial "" goes straight to the backing field without calling the setter. Only a later
     * assignment writes the info label, so an assignment must wait until info is injected.
     */
    var mailAbbreviation: String = ""
        set(value) {
            field = value
            info.text = LangManager["auth.mail_confirmation.info"].format(value)
        }

    /**
     * The login's data when the confirmation was started from the e-mail change warning.
     */
    var authData: AuthResult? = null

    /**
     * params is inserted into the query without encoding, so callers encode their own values, as
     * onMail and onCode do. Disabling root blocks all input, so a second request cannot start
     * while one is pending.
     */
    private fun request(params: String, handle: (AuthResult) -> Unit) {
        root.isDisable = true
        launcherThread(isDaemon = true) {
            try {
                // The login comes from the base class's username, and both it and the registry id
                // are URL-encoded.
                val result = sendRequest("/auth?mail_confirmation=$params&login=${URLEncoder.encode(username, "UTF-8")}" +
                        "&id=${URLEncoder.encode(RegistryManager.id, "UTF-8")}&protocol_version=3")
                Platform.runLater {
                    root.isDisable = false
                    handle(result)
                }
            } catch (e: Exception) {
                // On failure the window is enabled again before processAuthError reports the
                // exception.
                Platform.runLater { root.isDisable = false }
                processAuthError(e)
            }
        }
    }

    /**
     * Each pane is visible only when it is the one passed in. An old error is cleared because it
     * belongs to the step being left.
     */
    private fun show(pane: Pane) {
        listOf(questionPane, mailPane, codePane).forEach { it.isVisible = it == pane }
        showError("")
    }

    /**
     * Handles the answer to both "send" and "change" requests.
     */
    private fun onCodeSent(result: AuthResult) {
        when (result.type) {
            AuthResultType.CODE_REGENERATED -> show(codePane)
            AuthResultType.TOO_OFTEN_CODE_REGENERATION -> {
                // show runs before showError, because show clears the error text.
                show(codePane)
                showError(LangManager["auth.error.too_fast_code_regeneration"])
            }
            // The user stays on the same pane to enter another address.
            AuthResultType.EMAIL_EXISTS -> showError(LangManager["auth.error.email_exists"])
            else -> showError(LangManager["auth.error.server_error"])
        }
    }

    @FXML
    private fun onYes() = request("send", ::onCodeSent)

    /**
     * Only switches panes; nothing is sent yet.
     */
    @FXML
    private fun onNo() = show(mailPane)

    @FXML
    private fun onMail() {
        // The address is trimmed first. 50 characters pass and 51 fail; an empty field shows the
        // "auth.mail" text as its error.
        val mail = mailField.text.trim()
        when {
            mail.isEmpty() -> showError(LangManager["auth.mail"])
            mail.length > 50 -> showError(LangManager["auth.error.too_long_email.first"], LangManager["auth.error.too_long_email.second"])
            else -> request("change&mail=${URLEncoder.encode(mail, "UTF-8")}", ::onCodeSent)
        }
    }

    @FXML
    private fun onCode() {
        // An empty code shows the wrong-code error without sending anything.
        val code = codeField.text.trim()
        if (code.isEmpty()) return showError(LangManager["auth.error.wrong_code"])
        request("code&code=${URLEncoder.encode(code, "UTF-8")}&hwid=${URLEncoder.encode(Native.hwid, "UTF-8")}") { result ->
            when (result.type) {
                // No e-mail change data is passed here, unlike the OK branch of
                // InitialAuthController.
                AuthResultType.OK -> finishAuth(result.token!!, result.session!!, result.licenseAccepted, null, null, null, null)
                AuthResultType.WRONG_CODE -> showError(LangManager["auth.error.wrong_code"])
                else -> showError(LangManager["auth.error.server_error"])
            }
        }
    }
}
