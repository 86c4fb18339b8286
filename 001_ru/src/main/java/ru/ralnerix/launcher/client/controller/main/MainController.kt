/*
 * Runs the main window after login. FXMLLoader calls initialize, which registers three
 * sub-controllers in a map held by the companion object. initializeController then stores the
 * token and login as shared data, starts each sub-controller, wires the window's buttons, dragging
 * and tray icon, and reloads the server list. Servers are fetched on a daemon thread and listed as
 * clickable rows; select passes the chosen one to UpdatingSubController and loads its links and
 * news. showDialog stacks dialogs on modalLayer. requestAuth, in the companion, swaps this window
 * for the login window and clears instance.
 */
package ru.ralnerix.launcher.client.controller.main

import com.beust.klaxon.Klaxon
import java.net.URI
import java.net.URL
import javafx.application.Platform
import javafx.fxml.FXML
import javafx.fxml.FXMLLoader
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.Hyperlink
import javafx.scene.control.Label
import javafx.scene.control.MenuButton
import javafx.scene.control.ProgressBar
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.stage.Stage
import ru.ralnerix.launcher.client.Main
import ru.ralnerix.launcher.client.controller.auth.AuthController
import ru.ralnerix.launcher.client.controller.main.updating.UpdatingSubController
import ru.ralnerix.launcher.client.controller.managment.DatumStorage
import ru.ralnerix.launcher.client.controller.managment.SharedDatum
import ru.ralnerix.launcher.client.controller.managment.SubController
import ru.ralnerix.launcher.client.controller.settings.SettingsController
import ru.ralnerix.launcher.client.misc.HttpHelper
import ru.ralnerix.launcher.client.misc.LangManager
import ru.ralnerix.launcher.client.misc.MetricsManager
import ru.ralnerix.launcher.client.misc.Tray
import ru.ralnerix.launcher.client.misc.launcherThread
import ru.ralnerix.launcher.client.misc.openUrl
import ru.ralnerix.launcher.client.news.NewsEntry
import ru.ralnerix.launcher.common.data.ClientServerEntry
import ru.ralnerix.launcher.common.data.FunnelStage
import ru.ralnerix.launcher.common.data.ServerInfo
import ru.ralnerix.launcher.common.util.encoded


/**
 * The main window: the server list on the left, the selected server on the right with its client
 * area (UpdatingSubController) and the window's dialogs.
 */
class MainController {

    /**
     * FXMLLoader injects these views by fx:id before it calls initialize; root is the only public
     * one.
     */
    @FXML lateinit var root: Pane
    @FXML private lateinit var closeButton: Button
    @FXML private lateinit var hideButton: Button
    @FXML private lateinit var logoutButton: Button
    @FXML private lateinit var background: ImageView
    @FXML private lateinit var serversBox: VBox
    @FXML private lateinit var caption: Label
    @FXML private lateinit var description: Label
    @FXML private lateinit var clientButton: Button
    @FXML private lateinit var status: Label
    @FXML private lateinit var progress: ProgressBar
    @FXML private lateinit var clientMenu: MenuButton
    @FXML private lateinit var modalLayer: StackPane
    @FXML private lateinit var settingsButton: Button
    @FXML private lateinit var settingsLayer: Pane
    @FXML private lateinit var settingsBack: Button
    @FXML private lateinit var settingsHost: Pane
    @FXML private lateinit var forumLink: Button
    @FXML private lateinit var profileLink: Button
    @FXML private lateinit var supportLink: Button
    @FXML private lateinit var infoLinks: HBox
    @FXML private lateinit var newsBox: VBox

    /**
     * Set in initializeController; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var stage: Stage
        private set

    /**
     * The servers as last listed, in the backend's order.
     */
    var servers: List<ClientServerEntry> = emptyList()
        private set

    @FXML
    private fun initialize() {
        // The views are injected by the time initialize runs, so they can be passed on here. The
        // map is in the companion object, so each new main window replaces the previous
        // sub-controllers, keyed by class.
        register(UpdatingSubController(clientButton, status, progress, clientMenu))
        register(ExceptionSubController(this))
        register(DownloadWarnSubController(this))
    }

    /**
     * stage and instance are set first, and the token and login are stored before any
     * sub-controller's onStart runs.
     */
    fun initializeController(token: String, login: String, stage: Stage, licenseAccepted: Boolean) {
        this.stage = stage
        instance = this
        setDatumValue(TOKEN_DATUM, token)
        setDatumValue(LOGIN_DATUM, login)
        // Each sub-controller gets the stage before its onStart is called.
        subControllers.values.forEach { it.stage = stage; it.onStart() }
        // Wake-up shows the window again whether it was hidden to the tray or minimized.
        Main.setWakeUpListener {
            stage.show()
            stage.isIconified = false
            stage.toFront()
        }
        Tray.install { Main.wakeUp() }
        // The window hides to the tray only when the setting is on and a tray is available;
        // otherwise closing also shuts the launcher down.
        closeButton.setOnAction {
            if (SettingsController.hideToTray.value && Tray.available) {
                stage.hide()
            } else {
                stage.close()
                Main.shutdown()
            }
        }
        hideButton.setOnAction { stage.isIconified = true }
        settingsButton.setOnAction { openSettings() }
        settingsBack.setOnAction { settingsLayer.isVisible = false }
        forumLink.setOnAction { openUrl("https://game.example/forum") }
        profileLink.setOnAction { openUrl("https://game.example/profile") }
        supportLink.setOnAction { openUrl("https://game.example/support") }
        logoutButton.setOnAction {
            showDialog(LangManager["main.modal.logout.title"], LangManager["main.modal.logout.text"],
                LangManager["main.modal.logout.confirm"], LangManager["main.modal.logout.cancel"], { requestAuth(true) })
        }
        // The window is dragged by its top strip
        var pressed: Pair<Double, Double>? = null
        // A press in the top 40 px of the scene starts a drag; any other press sets pressed to
        // null, so dragging there is ignored. For example, a press at (500, 300) dragged to (510,
        // 305) moves the stage by (10, 5), and (510, 305) becomes the new base point.
        root.setOnMousePressed { pressed = if (it.sceneY < 40) it.screenX to it.screenY else null }
        root.setOnMouseDragged { event ->
            val (x, y) = pressed ?: return@setOnMouseDragged
            stage.x += event.screenX - x
            stage.y += event.screenY - y
            pressed = event.screenX to event.screenY
        }
        MetricsManager.reachStage(FunnelStage.PLAYER_LOGINED)
        // The wipe comes before loadServers, which reads SERVERS_DATUM.value.
        SERVERS_DATUM.wipe()
        loadServers()
        // The license dialog is added before the update dialog. StackPane draws later children on
        // top, so the update offer covers the license dialog.
        if (!licenseAccepted) askLicense()
        if (Main.updatePending) offerUpdate()
    }

    private fun openSettings() {
        // The settings view is loaded only on the first open; later opens just show the layer
        // again.
        if (settingsHost.children.isEmpty()) {
            val loader = FXMLLoader(MainController::class.java.getResource("/assets/fxml/settings.fxml"))
            // Passing LangManager as the loader's resources lets the FXML use its keys.
            loader.resources = LangManager
            loader.classLoader = MainController::class.java.classLoader
            settingsHost.children.add(loader.load())
        }
        settingsLayer.isVisible = true
    }

    /**
     * The user agreement must be accepted, both boxes ticked, to go on; cancel logs out.
     */
    private fun askLicense() {
        // Each box's text is built by joining two localized parts.
        val license = CheckBox("${LangManager["main.modal.license.license.first"]}${LangManager["main.modal.license.license.second"]}")
        val privacy = CheckBox("${LangManager["main.modal.license.confidentiality.first"]}${LangManager["main.modal.license.confidentiality.second"]}")
        // Confirm sends the acceptance on a daemon thread and ignores the reply; cancel logs out
        // through requestAuth(true).
        val confirm = showDialog("${LangManager["main.modal.license.title.1"]} ${LangManager["main.modal.license.title.2"]}", "",
            LangManager["main.modal.license.confirm"], LangManager["main.modal.license.cancel"], {
                launcherThread(isDaemon = true) {
                    HttpHelper.makeRequestString("/license?accept=true&token=${TOKEN_DATUM.value.encoded}&login=${LOGIN_DATUM.value.encoded}")
                }
            }, { requestAuth(true) }, VBox(8.0, license, privacy))
        // The confirm button stays disabled until both boxes are ticked.
        confirm.disableProperty().bind(license.selectedProperty().and(privacy.selectedProperty()).not())
    }

    /**
     * A new launcher has been downloaded: confirm restarts so that the bootstrap applies it.
     */
    fun offerUpdate() {
        // The flag is cleared first, so the update is offered once per download.
        Main.updatePending = false
        showDialog(LangManager["main.modal.update.title"], LangManager["main.modal.update.text"],
            LangManager["main.modal.update.confirm"], LangManager["main.modal.update.cancel"], { Main.restart() })
    }

    /**
     * Fetches the server list off the FX thread and shows it.
     */
    fun loadServers() {
        launcherThread(isDaemon = true, name = "servers") {
            try {
                // The value is read on the worker thread. Any exception from it brings up the
                // offline dialog, whose only button calls loadServers again.
                val list = SERVERS_DATUM.value.values.toList()
                Platform.runLater { showServers(list) }
            } catch (e: Exception) {
                e.printStackTrace()
                Platform.runLater {
                    showDialog(LangManager["main.modal.offline.title"], LangManager["main.modal.offline.text"],
                        LangManager["main.modal.offline.repeat"], null, { loadServers() })
                }
            }
        }
    }

    private fun showServers(list: List<ClientServerEntry>) {
        // The selected id is read before the list is replaced. After a reload the same server
        // stays selected if it is still listed; otherwise the first one is selected, and an empty
        // list selects nothing.
        val selected = fetchSubController<UpdatingSubController>().data?.id
        servers = list
        serversBox.children.setAll(list.map { serverNode(it) })
        (list.firstOrNull { it.id == selected } ?: list.firstOrNull())?.let { select(it) }
    }

    private fun serverNode(server: ClientServerEntry): Node {
        // Zero or a negative onlineMax is shown as offline.
        val online = if (server.onlineMax <= 0) LangManager["main.server_offline"]
        else LangManager["main.server_online"].format(LangManager.formatOnlinePlayers(server.onlineCurrent))
        // The icon is scaled to 32×32, keeps its ratio, is smoothed and loads in the background.
        val icon = ImageView(Image(server.icon, 32.0, 32.0, true, true, true))
        val text = VBox(Label(server.caption).apply { styleClass.add("server-caption") }, Label(online))
        return HBox(8.0, icon, text).apply {
            // select compares this id against "server-" plus the server's id to set the selected
            // pseudo-class.
            id = "server-${server.id}"
            alignment = Pos.CENTER_LEFT
            styleClass.add("server")
            setOnMouseClicked { select(server) }
        }
    }

    fun select(server: ClientServerEntry) {
        caption.text = server.caption
        description.text = server.desc.joinToString("\n")
        // `true` loads the background image in the background.
        background.image = Image(server.background, true)
        serversBox.children.forEach { it.pseudoClassStateChanged(SELECTED, it.id == "server-${server.id}") }
        val updating = fetchSubController<UpdatingSubController>()
        // data must be set before onAppear, which reads it to find the server.
        updating.data = server
        updating.onAppear()
        showInfo(server.info)
    }

    /**
     * The server's links and its news.
     */
    private fun showInfo(info: ServerInfo?) {
        // Empty and missing links are dropped. Each link is labelled with its URI host, or with
        // the whole URL when the URI has no host.
        infoLinks.children.setAll(listOfNotNull(info?.newsLink, info?.vk, info?.discord, info?.youtube, info?.twitch, info?.instagram)
            .filter { it.isNotEmpty() }
            .map { url -> Hyperlink(URI(url).host ?: url).apply { setOnAction { openUrl(url) } } })
        // The previous server's news is cleared at once; a server with no news API shows none.
        newsBox.children.clear()
        val api = info?.newsApi?.takeIf { it.isNotEmpty() } ?: return
        launcherThread(isDaemon = true, name = "news") {
            // A null parse result counts as no news.
            val news = Klaxon().parseArray<NewsEntry>(URL(api).readText()) ?: emptyList()
            Platform.runLater {
                newsBox.children.setAll(news.map { entry ->
                    VBox(4.0, Label(entry.title).apply { styleClass.add("server-caption") },
                        Label(entry.text).apply { isWrapText = true }).apply {
                        styleClass.add("news")
                        // Entries with an empty link cannot be clicked.
                        if (entry.link.isNotEmpty()) setOnMouseClicked { openUrl(entry.link) }
                    }
                })
            }
        }
    }

    /**
     * Shows a dialog over the window; without a cancel text it has only the confirm button.
     */
    fun showDialog(title: String, text: String, confirm: String, cancel: String?,
                   onConfirm: () -> Unit, onCancel: () -> Unit = {}, extra: Node? = null): Button {
        val box = VBox(12.0).apply {
            styleClass.add("dialog")
            alignment = Pos.CENTER
            maxWidth = 460.0
            // USE_PREF_SIZE keeps the StackPane from stretching the dialog to full height.
            maxHeight = Pane.USE_PREF_SIZE
        }
        // Removes only this dialog; the layer stays visible while other dialogs are still on it.
        fun close() {
            modalLayer.children.remove(box)
            modalLayer.isVisible = modalLayer.children.isNotEmpty()
        }
        val confirmButton = Button(confirm).apply {
            id = "dialogConfirm"
            // The dialog closes before the callback runs, so a callback that opens a new dialog,
            // such as the offline retry, is not affected by this close.
            setOnAction { close(); onConfirm() }
        }
        val buttons = HBox(12.0, confirmButton).apply { alignment = Pos.CENTER }
        if (cancel != null) buttons.children.add(Button(cancel).apply {
            id = "dialogCancel"
            setOnAction { close(); onCancel() }
        })
        box.children.addAll(listOfNotNull(Label(title).apply { styleClass.add("dialog-title") },
            Label(text).apply { isWrapText = true }, extra, buttons))
        modalLayer.children.add(box)
        modalLayer.isVisible = true
        // The confirm button is returned so callers can bind its state, as askLicense does.
        return confirmButton
    }

    companion object {
        private val SELECTED = javafx.css.PseudoClass.getPseudoClass("selected")

        /**
         * Values are kept in DatumStorage through getDatumValue and setDatumValue.
         */
        val TOKEN_DATUM = SharedDatum<String>()
        val LOGIN_DATUM = SharedDatum<String>()
        val SERVERS_DATUM = ServersListDatum()

        /**
         * The main window that is open, if any.
         */
        @Volatile
        var instance: MainController? = null
            private set

        /**
         * A LinkedHashMap keeps registration order, so onStart runs in the order initialize
         * registers.
         */
        private val subControllers = LinkedHashMap<Class<*>, SubController<*>>()

        fun <T> getDatumValue(datum: SharedDatum<T>): T = DatumStorage.get(datum)

        fun <T> setDatumValue(datum: SharedDatum<T>, value: T) = DatumStorage.set(datum, value)

        private fun register(subController: SubController<*>) {
            // The key is the exact runtime class, so looking up a superclass or interface does not
            // find the entry.
            subControllers[subController.javaClass] = subController
        }

        @Suppress("UNCHECKED_CAST")
        fun <T> fetchSubController(type: Class<T>): T =
            subControllers[type] as T? ?: throw IllegalStateException("${type.simpleName} is not registered")

        inline fun <reified T> fetchSubController(): T = fetchSubController(T::class.java)

        /**
         * Closes the main window and opens the login window. The saved session is dropped on
         * logout and when the backend forbids logging in with it again.
         */
        fun requestAuth(logout: Boolean) {
            // The saved session and the auto-login state are dropped on logout, and also whenever
            // Main.preventRelog is set.
            if (logout || Main.preventRelog) {
                AuthController.cachedSession = null
                AuthController.setAutoAuthState(null)
            }
            SERVERS_DATUM.wipe()
            val main = instance
            // instance is cleared before the login window opens, so code that checks it sees no
            // main window from here on.
            instance = null
            val stage = Stage()
            if (main != null) {
                // The login stage is placed from the main window's position. With main x = 100 and
                // width = 1000, its x is 100 + 500 − 190 = 410.
                stage.x = main.stage.x + main.stage.width / 2 - 190
                stage.y = main.stage.y
            }
            // The login window opens before the old stage closes.
            Main.openInitialAuth(stage)
            main?.stage?.close()
        }
    }
}
