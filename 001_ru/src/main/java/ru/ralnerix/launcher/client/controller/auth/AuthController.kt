/*
 * Base class for the launcher's authentication windows. Subclasses supply the root pane, the hide
 * and close buttons and two error labels, and this class wires up the window controls, sends auth
 * requests parsed into AuthResult, reports failures in the labels and switches between stages.
 * openStage loads an FXML screen into a new transparent stage and hands its controller to
 * initController, which fills in myStage and username and makes the header draggable; only then is
 * the current stage closed. finishAuth either detours to the mail confirmation warning or saves
 * the session and opens the main window. The companion reads and writes login, session and
 * auto-auth state through RegistryManager on every access, with no in-memory copy.
 */
package ru.ralnerix.launcher.client.controller.auth

import com.beust.klaxon.Klaxon
import java.io.IOException
import javafx.application.Platform
import javafx.event.EventHandler
import javafx.fxml.FXMLLoader
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.input.ContextMenuEvent
import javafx.scene.input.MouseEvent
import javafx.scene.layout.Pane
import javafx.scene.paint.Color
import javafx.stage.Stage
import javafx.stage.StageStyle
import javafx.stage.WindowEvent
import ru.ralnerix.launcher.client.Main
import ru.ralnerix.launcher.client.controller.auth.confirmation.MailConfirmationManager
import ru.ralnerix.launcher.client.controller.auth.confirmation.MailConfirmationWarningController
import ru.ralnerix.launcher.client.controller.main.MainController
import ru.ralnerix.launcher.client.misc.HttpHelper
import ru.ralnerix.launcher.client.misc.LangManager
import ru.ralnerix.launcher.client.misc.MetricsManager
import ru.ralnerix.launcher.client.misc.RegistryManager
import ru.ralnerix.launcher.client.misc.isPointInPolygon
import ru.ralnerix.launcher.client.misc.setUpIcon
import ru.ralnerix.launcher.common.data.AuthResult
import ru.ralnerix.launcher.common.data.AuthResultType
import ru.ralnerix.launcher.common.util.HttpErrorCodeException
import ru.ralnerix.launcher.common.util.debug

abstract class AuthController {

    /**
     * Set by initController and initializeController; start, openStage and finishAuth read it, so
     * calling them before either runs throws UninitializedPropertyAccessException.
     */
    protected lateinit var myStage: Stage

    var username: String? = null
        protected set

    protected abstract var root: Pane
    protected abstract var closeButton: Button
    protected abstract var hideButton: Button
    protected abstract var errorFirst: Label
    protected abstract var errorSecond: Label

    /**
     * Klaxon parse errors reach the caller unchanged, and `!!` turns a null parse result into a
     * NullPointerException.
     */
    fun sendRequest(request: String): AuthResult {
        val response = HttpHelper.makeRequestString(request, false)
        if (debug) println(response)
        return Klaxon().parse<AuthResult>(response)!!
    }

    fun start() {
        // The window close request and the close button do the same thing: close the root's
        // window, then call Main.shutdown. The safe cast only skips close() when the scene has no
        // window.
        myStage.onCloseRequest = EventHandler<WindowEvent> {
            (root.scene.window as Stage?)?.close()

            Main.shutdown()
        }

        hideButton.onMouseClicked = EventHandler<MouseEvent> {
            myStage.isIconified = true
        }

        closeButton.onMouseClicked = EventHandler<MouseEvent> {
            (root.scene.window as Stage?)?.close()

            Main.shutdown()
        }
    }

    /**
     * Overrides should call super, since this stores the stage and installs the handlers from
     * start. Consuming every context-menu request keeps context menus from opening anywhere in
     * this window.
     */
    open fun initializeController(stage: Stage) {
        myStage = stage
        start()
        Main.setWakeUpListener { stage.toFront() }
        stage.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED) { it.consume() }
    }

    fun fallback() {
        // Goes back to the initial auth screen; the returned controller is not needed, hence Any.
        openStage<Any>("/assets/fxml/initial_auth.fxml", LangManager["title.auth"])
    }

    /**
     * login defaults to the current username, so the next screen carries the same user forward.
     */
    protected fun <T> openStage(path: String, title: String, login: String? = username): T {
        // A missing resource fails here with a NullPointerException before anything is loaded.
        val fxmlLoader = FXMLLoader(javaClass.getResource(path) ?: throw NullPointerException())
        fxmlLoader.resources = LangManager
        fxmlLoader.classLoader = AuthController::class.java.classLoader

        val pane = fxmlLoader.load<Pane>()
        val stage = Stage(StageStyle.TRANSPARENT)
        stage.title = title
        stage.x = myStage.x
        stage.y = myStage.y
        stage.scene = Scene(pane, Color.TRANSPARENT)
        // This must come after the scene is set, because initController installs its mouse
        // handlers on stage.scene.
        val controller = initController<T>(fxmlLoader, stage, login)


        stage.sizeToScene()
        stage.isResizable = false
        stage.show()
        // The old stage is closed only after the new one is showing.
        myStage.close()

        return controller
    }

    /**
     * Prints the stack trace on the calling thread but changes the labels inside
     * Platform.runLater, so it may be called from a background thread. HttpErrorCodeException is
     * checked first, whatever its supertypes. For example, code 500 gives the server-error text,
     * while 403 puts "403" into the generic format.
     */
    protected fun processAuthError(e: Exception) {
        e.printStackTrace()
        Platform.runLater {
            if (e is HttpErrorCodeException) {
                if (e.code == 500) {
                    showError(LangManager["auth.error.server_error"])
                } else {
                    showError(String.format(LangManager["auth.error.generic_server_error"], e.code.toString()))
                }
            } else if (e is IOException) {
                showError(LangManager["auth.error.no_internet"])
            } else {
                showError(e.toString())
            }
        }
    }

    fun finishAuth(token: String, session: String, licenseAccepted: Boolean, newEmail: String?, newEmailHash: String?, emailAbbreviation: String?, untilChangingFinish: Int?) {
        // Prefers this window's username and falls back to the stored login; if neither exists, a
        // NullPointerException is thrown.
        val username = this.username ?: cachedLogin ?: throw NullPointerException()
        // A new e-mail other than the one currently in confirmation must be dealt with before entering the launcher
        if (newEmail != null) {
            // A new e-mail must come with its hash, abbreviation and countdown, otherwise an
            // IllegalStateException is thrown.
            newEmailHash ?: throw IllegalStateException("Wrong args")
            emailAbbreviation ?: throw IllegalStateException("Wrong args")
            untilChangingFinish ?: throw IllegalStateException("Wrong args")

            // If the hash differs from the one in confirmation, the warning screen receives an OK
            // AuthResult rebuilt from these arguments. It then returns without saving the session.
            // A matching hash goes straight on to the main window.
            if (MailConfirmationManager.getCurrentHashInConfirmation() != newEmailHash) {
                openStage<MailConfirmationWarningController>(
                        "/assets/fxml/mail_confirmation_warning.fxml",
                        LangManager.get("title.auth.mail_confirmation.warning"),
                        username
                ).authData(AuthResult(
                        AuthResultType.OK,
                        username,
                        session,
                        token,
                        0,
                        emailAbbreviation,
                        licenseAccepted,
                        null, newEmail, newEmailHash, untilChangingFinish,
                        null
                ))
                return
            }
        }

        MetricsManager.profile("loading_scene") {
            // The session is written to the registry before the main window is built.
            Main.preventRelog = false
            println("Successfully authorized")
            cachedSession = session
            val loader = FXMLLoader(javaClass.getResource("/assets/fxml/main.fxml"))
            loader.resources = LangManager
            loader.classLoader = AuthController::class.java.classLoader

            val mainStage = Stage(StageStyle.TRANSPARENT)
            val pane = loader.load<Pane>()
            val controller = loader.getController<MainController>()
            loader.setController(controller)
            mainStage.title = LangManager["title.launcher"]
            // A fixed 886 by 550 scene; setting the min and max sizes equal to it below stops any
            // resizing.
            mainStage.scene = Scene(pane, 886.0, 550.0, Color.TRANSPARENT)
            mainStage.isResizable = false
            mainStage.sizeToScene()


            mainStage.minWidth = 886.0
            mainStage.minHeight = 550.0
            mainStage.maxHeight = mainStage.minHeight
            mainStage.maxWidth = mainStage.minWidth

            // Centres the main window horizontally on the auth window. For example, an auth window
            // at x=600 with width 380 gives 600+190-443 = 347.
            mainStage.x = myStage.x + myStage.width / 2 - mainStage.minWidth / 2
            mainStage.y = myStage.y



            mainStage.setUpIcon()




            // If the FXML declared no controller, initialization is skipped and the window is
            // still shown.
            controller?.run {
                initializeController(token, username, mainStage, licenseAccepted)
            }


            mainStage.show()

            myStage.close()
        }
    }

    /**
     * secondLine defaults to empty, so a one-line error clears any earlier second line.
     */
    fun showError(firstLine: String, secondLine: String = "") {
        errorFirst.text = firstLine
        errorSecond.text = secondLine
    }



    @Suppress("UNCHECKED_CAST")
    companion object {
        private const val SESSION_KEY = "EXBO_SESSION"
        private const val LOGIN_KEY = "EXBO_LOGIN"
        private const val AUTO_AUTH_KEY = "EXBO_AUTO_AUTH"

        /**
         * Setting null deletes the registry key rather than storing an empty value.
         */
        var cachedLogin: String?
            get() = RegistryManager.readString(LOGIN_KEY)
            set(login) {
                if (login == null) {
                    RegistryManager.deleteKey(LOGIN_KEY)
                } else {
                    RegistryManager.writeString(LOGIN_KEY, login)
                }
            }

        var cachedSession: String?
            get() = RegistryManager.readString(SESSION_KEY)
            set(session) {
                if (session == null) {
                    RegistryManager.deleteKey(SESSION_KEY)
                } else {
                    RegistryManager.writeString(SESSION_KEY, session)
                }
            }

        /**
         * Both the session and the login must be present for saved credentials to count.
         */
        fun hasCredentials(): Boolean = cachedSession != null && cachedLogin != null

        /**
         * Only the exact string "true" counts; a missing key reads as false.
         */
        fun getAutoAuthState(): Boolean = RegistryManager.readString(AUTO_AUTH_KEY) == "true"

        /**
         * null deletes the key, so later reads of the state return false.
         */
        fun setAutoAuthState(state: Boolean?) {
            if (state != null) {
                RegistryManager.writeString(AUTO_AUTH_KEY, state.toString())
            } else {
                RegistryManager.deleteKey(AUTO_AUTH_KEY)
            }
        }

        // Polygon of the draggable window header, in scene coordinates
        internal val headerArea = listOf(
                5.0 to 5.0,
                369.0 to 5.0,
                369.0 to 36.0,
                314.0 to 36.0,
                303.0 to 25.0,
                72.0 to 25.0,
                61.0 to 36.0,
                5.0 to 36.0
        )

        /**
         * If the FXML controller is an AuthController, its stage and username are set before
         * initializeController runs. The final cast is unchecked, so a wrong T only fails where
         * the caller uses the result.
         */
        fun <T> initController(loader: FXMLLoader, stage: Stage, login: String?): T {
            loader.getController<Any>().run { if (this is AuthController) {
                myStage = stage
                username = login
                initializeController(stage)
            } }

            // -1.0 marks "no drag in progress"; only a press inside the header polygon records a
            // starting screen point.
            var clickedX = -1.0
            var clickedY = -1.0
            stage.scene.onMousePressed = EventHandler<MouseEvent> {
                if (isPointInPolygon(it.sceneX, it.sceneY, headerArea)) {
                    clickedX = it.screenX
                    clickedY = it.screenY
                }
            }
            stage.scene.onMouseReleased = EventHandler<MouseEvent> {
                clickedX = -1.0
                clickedY = -1.0
            }
            stage.scene.onMouseDragged = EventHandler<MouseEvent> {
                // Each drag event moves the stage by the distance since the previous event and
                // then updates the reference point. For example, a press at screenX 200 followed
                // by a drag to 210 adds 10 to stage.x.
                if (clickedX != -1.0 && clickedY != -1.0) {
                    val xDelta = it.screenX - clickedX
                    val yDelta = it.screenY - clickedY
                    clickedX = it.screenX
                    clickedY = it.screenY
                    stage.x += xDelta
                    stage.y += yDelta
                }
            }
            return loader.getController<Any>() as T
        }
    }
}
