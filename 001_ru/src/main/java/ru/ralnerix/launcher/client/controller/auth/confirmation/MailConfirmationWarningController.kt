/*
 * A JavaFX login window shown when the server reports a pending e-mail change, letting the user
 * either finish login with the token already received or start mail confirmation again.
 * authData(...) must be called with the server's AuthResult before either button is pressed,
 * because both handlers read that field and force its nullable members. Approve stores or clears
 * the remembered confirmation and then finishes authentication. Change re-sends the /auth request
 * on a launcher thread, parses the reply, and back on the FX thread either shows an error or opens
 * the initial confirmation window.
 */
package ru.ralnerix.launcher.client.controller.auth.confirmation

import com.beust.klaxon.Klaxon
import java.net.URLEncoder
import javafx.application.Platform
import javafx.fxml.FXML
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.Label
import javafx.scene.control.ProgressIndicator
import javafx.scene.layout.Pane
import javafx.stage.Stage
import ru.ralnerix.launcher.client.Native
import ru.ralnerix.launcher.client.controller.auth.AuthController
import ru.ralnerix.launcher.client.misc.HttpHelper
import ru.ralnerix.launcher.client.misc.LangManager
import ru.ralnerix.launcher.client.misc.RegistryManager
import ru.ralnerix.launcher.client.misc.launcherThread
import ru.ralnerix.launcher.client.misc.makeBrightnessable
import ru.ralnerix.launcher.common.data.AuthResult
import ru.ralnerix.launcher.common.data.AuthResultType
import ru.ralnerix.launcher.common.util.debug

class MailConfirmationWarningController : AuthController() {

    @FXML
    override lateinit var root: Pane

    @FXML
    override lateinit var closeButton: Button

    @FXML
    override lateinit var hideButton: Button

    @FXML
    override lateinit var errorFirst: Label

    @FXML
    override lateinit var errorSecond: Label

    @FXML
    private lateinit var rememberCheckBox: CheckBox

    @FXML
    private lateinit var info: Label

    @FXML
    private lateinit var approveButton: Button

    @FXML
    private lateinit var changeButton: Button

    @FXML
    private lateinit var rollingBar: ProgressIndicator


    /**
     * Set only by authData(); as a lateinit property, reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var authData: AuthResult

    override fun initializeController(stage: Stage) {
        super.initializeController(stage)

        approveButton.makeBrightnessable()
        changeButton.makeBrightnessable()

        approveButton.setOnAction {
            // A checked box saves the new e-mail hash, and an unchecked one writes null instead.
            if (rememberCheckBox.isSelected) {
                MailConfirmationManager.writeConfirmationState(authData.newEmailHash!!)
            } else {
                MailConfirmationManager.writeConfirmationState(null)
            }
            // Only the token, session and license flag come from the stored result; the four
            // trailing arguments are passed as null.
            finishAuth(authData.token!!, authData.session!!, authData.licenseAccepted, null, null, null, null)
        }
        changeButton.setOnAction {
            // The spinner shows and the window is disabled while the request runs. Both reply
            // branches and a failed request undo this.
            rollingBar.isVisible = true
            root.isDisable = true
            launcherThread {
                try {
                    // trimMargin drops everything up to each '|' and the newlines are then
                    // removed, so the parameters join into one query string; each value is
                    // URL-encoded, so a login of "a b&c" is sent as "a+b%26c" and cannot split the
                    // query.
                    val request = """/auth?
                               |state=true
                               |&login=${URLEncoder.encode(username!!, "UTF-8")}
                               |&hwid=${URLEncoder.encode(Native.hwid, "UTF-8")}
                               |&id=${URLEncoder.encode(RegistryManager.id, "UTF-8")}
                               |&mc=true
                               |&token=${URLEncoder.encode(authData.token!!, "UTF-8")}
                               |&start=true
                               |&protocol_version=3
                               |""".trimMargin().replace("\n", "")
                    val str = HttpHelper.makeRequestString(request, false)

                    if (debug) println(str)
                    val result = Klaxon().parse<AuthResult>(str)!!
                    // Only an EMAIL_CONFIRMATION reply counts as success here; any other result
                    // type shows the generic server error.
                    if (result.type != AuthResultType.EMAIL_CONFIRMATION) {
                        Platform.runLater {
                            rollingBar.isVisible = false
                            root.isDisable = false
                            showError(LangManager.get("auth.error.server_error"))
                        }
                    } else {
                        Platform.runLater {
                            rollingBar.isVisible = false
                            root.isDisable = false
                            // openStage returns the new window's controller, and its fields are
                            // filled only after the window is opened.
                            val controller = openStage<MailConfirmationInitialAuthController>("/assets/fxml/mail_confirmation_initial.fxml", LangManager["title.auth.mail_confirmation.entering"])
                            // Мы просто уверены, что mailAbbreviation не null, потому что если он null, значит сервер пришел с говном, значит тут вообще всё может быть
                            controller.mailAbbreviation = authData.mailAbbreviation!!
                            // The new window gets the authData this window already held, not the
                            // reply that was just parsed.
                            controller.authData = authData
                        }
                    }
                } catch (e: Exception) {
                    // This catches network and parse failures as well as null replies forced with
                    // !!, and it restores the spinner and window state on the FX thread.
                    Platform.runLater {
                        rollingBar.isVisible = false
                        root.isDisable = false
                    }
                    processAuthError(e)
                }
            }
        }
    }

    fun authData(data: AuthResult) {
        authData = data
        // The localized template takes two arguments: the new address and the remaining days;
        // untilChangingFinish must be non-null.
        info.text = LangManager["auth.mail_confirmation.warning"].format(data.newEmail, data.untilChangingFinish!!.formatDays())
    }

    /**
     * The Russian word for "day" changes with the count: 1 gives "1 день", 3 gives "3 дня", and 7
     * or 0 gives "дней".
     */
    private fun Int.formatDays() = when(this) {
        1 -> "1 день"
        in 2..4 -> "$this дня"
        else -> "$this дней"
    }

    /**
     * The FXML label handler only sets the box to checked; it never unchecks it.
     */
    @FXML
    private fun onLabelRemember() {
        rememberCheckBox.isSelected = true
    }
}
