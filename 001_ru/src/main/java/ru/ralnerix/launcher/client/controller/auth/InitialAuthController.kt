/*
 * Runs the first login window and its two ways of logging in: with the typed login and password,
 * or with the saved session. On start the window fills in the last login and the auto-login box,
 * and logs in with the session at once when hasCredentials() and the auto-login state allow it.
 * Both ways build a query string and hand it to send, which allows one request at a time, runs it
 * on a daemon thread and passes the result back on the FX thread. handle then saves the login and
 * the auto-login choice for results that lead on, and picks the next window or an error text for
 * each result type. The cached login, cached session and username are shared with the base
 * AuthController.
 */
package ru.ralnerix.launcher.client.controller.auth

import java.net.URLEncoder
import javafx.application.Platform
import javafx.fxml.FXML
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.Label
import javafx.scene.control.PasswordField
import javafx.scene.control.TextField
import javafx.scene.layout.Pane
import javafx.stage.Stage
import ru.ralnerix.launcher.client.Native
import ru.ralnerix.launcher.client.controller.auth.confirmation.MailConfirmationInitialAuthController
import ru.ralnerix.launcher.client.misc.LangManager
import ru.ralnerix.launcher.client.misc.RegistryManager
import ru.ralnerix.launcher.client.misc.launcherThread
import ru.ralnerix.launcher.client.misc.makeBrightnessable
import ru.ralnerix.launcher.client.misc.toTimeFormat
import ru.ralnerix.launcher.common.data.AuthResult
import ru.ralnerix.launcher.common.data.AuthResultType

/**
 * The first login window: login and password, or the saved session when there is one.
 */
class InitialAuthController : AuthController() {
    @FXML override lateinit var root: Pane
    @FXML override lateinit var closeButton: Button
    @FXML override lateinit var hideButton: Button
    @FXML override lateinit var errorFirst: Label
    @FXML override lateinit var errorSecond: Label
    @FXML private lateinit var loginField: TextField
    @FXML private lateinit var passwordField: PasswordField
    @FXML private lateinit var autoAuthBox: CheckBox
    @FXML private lateinit var enterButton: Button

    /**
     * True while a request is out, so another enter press or the auto-login sends nothing; it is
     * cleared only inside Platform.runLater, on the FX thread.
     */
    private var inFlight = false

    /**
     * The base class is set up first. The login field and the box are filled before
     * loginWithSession runs, because handle writes autoAuthBox.isSelected back through
     * setAutoAuthState.
     */
    override fun initializeController(stage: Stage) {
        super.initializeController(stage)
        enterButton.makeBrightnessable()
        // No cached login leaves the field empty.
        loginField.text = cachedLogin ?: ""
        autoAuthBox.isSelected = getAutoAuthState()
        // The changed prompt is what tells the user that the password field may be left empty.
        if (hasCredentials()) passwordField.promptText = LangManager["auth.password.saved"]
        if (hasCredentials() && getAutoAuthState()) loginWithSession()
    }

    /**
     * Both identifiers are URL-encoded, so any character they contain keeps the query string well
     * formed.
     */
    private fun hwid() = URLEncoder.encode(Native.hwid, "UTF-8")

    private fun id() = URLEncoder.encode(RegistryManager.id, "UTF-8")

    @FXML
    private fun onEnter() {
        // The login is trimmed but the password is not, so spaces typed into the password are sent
        // as they are.
        val login = loginField.text.trim()
        val password = passwordField.text
        // The cases are tried in order. With cachedLogin "bob", typing " bob " and no password
        // gives "bob" and logs in with the session; typing "alice" and no password shows the
        // empty-password error instead.
        when {
            login.isEmpty() -> showError(LangManager["auth.error.empty_login"])
            password.isEmpty() && hasCredentials() && login == cachedLogin -> loginWithSession()
            password.isEmpty() -> showError(LangManager["auth.error.empty_password"])
            else -> send(login, "/auth?login=${URLEncoder.encode(login, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}" +
                    "&hwid=${hwid()}&id=${id()}&protocol_version=3", false)
        }
    }

    /**
     * Either `?: return` leaves the function before send when the login or the session is not
     * cached; the one inside the template returns before any request is built.
     */
    private fun loginWithSession() {
        val login = cachedLogin ?: return
        send(login, "/auth?session=${URLEncoder.encode(cachedSession ?: return, "UTF-8")}&login=${URLEncoder.encode(login, "UTF-8")}" +
                "&hwid=${hwid()}&id=${id()}&protocol_version=3", true)
    }

    /**
     * withSession marks a request made with the saved session, so that a refused answer also
     * clears cachedSession.
     */
    private fun send(login: String, request: String, withSession: Boolean) {
        // A second call while a request runs is dropped without any message.
        if (inFlight) return
        inFlight = true
        // An old error is cleared as soon as a new attempt starts.
        showError("")
        // As a daemon thread, a pending request does not keep the JVM running when the launcher
        // exits.
        launcherThread(isDaemon = true) {
            try {
                val result = sendRequest(request)
                // The flag, the session and every view are changed only on the FX thread.
                Platform.runLater {
                    inFlight = false
                    // A session the backend no longer accepts is forgotten
                    if (withSession && result.type != AuthResultType.OK) cachedSession = null
                    handle(login, result)
                }
            } catch (e: Exception) {
                // The flag is cleared on the FX thread, while processAuthError is called from the
                // worker thread itself.
                Platform.runLater { inFlight = false }
                processAuthError(e)
            }
        }
    }

    /**
     * The backend's trueLogin wins when it is present; otherwise username is the login as it was
     * sent.
     */
    private fun handle(login: String, result: AuthResult) {
        username = result.trueLogin ?: login
        // The next window finishes the login with finishAuth, which saves only the session
        if (result.type in listOf(AuthResultType.OK, AuthResultType.GOOGLE_AUTH, AuthResultType.MAIL_AUTH, AuthResultType.EMAIL_CONFIRMATION)) {
            // cachedLogin takes username, so it holds trueLogin when the backend gave one. Error
            // results save neither the login nor the auto-login choice.
            cachedLogin = username
            setAutoAuthState(autoAuthBox.isSelected)
        }
        // Any type not listed here, other than the four that lead on, ends in the generic server
        // error.
        when (result.type) {
            AuthResultType.OK -> {
                // An OK result must carry a token and a session; the `!!` throws if either is
                // null.
                finishAuth(result.token!!, result.session!!, result.licenseAccepted, result.newEmail, result.newEmailHash,
                    result.mailAbbreviation, result.untilChangingFinish)
            }
            // openStage returns the new window's controller, typed by the generic argument.
            AuthResultType.GOOGLE_AUTH -> openStage<GoogleAuthController>("/assets/fxml/google_auth.fxml", LangManager["title.auth.totp"])
            AuthResultType.MAIL_AUTH -> openStage<MailAuthController>("/assets/fxml/mail_auth.fxml", LangManager["title.auth.email"])
            // The returned controller's mailAbbreviation setter also writes its info label; an
            // EMAIL_CONFIRMATION result must carry mailAbbreviation.
            AuthResultType.EMAIL_CONFIRMATION -> openStage<MailConfirmationInitialAuthController>("/assets/fxml/mail_confirmation_initial.fxml",
                LangManager["title.auth.mail_confirmation.initial"]).mailAbbreviation = result.mailAbbreviation!!
            // Both result types open the same outdated-launcher window.
            AuthResultType.FORCE_UPDATE, AuthResultType.BANNED_BOOTSTRAP ->
                openStage<OutdatedController>("/assets/fxml/outdated.fxml", LangManager["title.auth.bootstrap_outdated"])
            AuthResultType.WRONG_CREDENTIALS -> showError(LangManager["auth.error.wrong_credentials"])
            AuthResultType.WRONG_HWID -> showError(LangManager["auth.error.wrong_hwid"])
            // timeLeft is converted to Long and formatted before it goes into the localized text.
            AuthResultType.BANNED -> showError(LangManager["auth.error.banned"].format(result.timeLeft.toLong().toTimeFormat()))
            // The backend's own error text is shown when it sends one.
            AuthResultType.GENERIC_ERROR -> showError(result.genericError ?: LangManager["auth.error.server_error"])
            else -> showError(LangManager["auth.error.server_error"])
        }
    }
}
