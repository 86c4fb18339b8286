package ru.ralnerix.launcher.client

import java.util.concurrent.atomic.AtomicBoolean
import javafx.application.Application
import javafx.application.Platform
import javafx.fxml.FXMLLoader
import javafx.scene.Scene
import javafx.scene.layout.Pane
import javafx.scene.paint.Color
import javafx.scene.text.Font
import javafx.stage.Stage
import javafx.stage.StageStyle
import kotlin.system.exitProcess
import org.tinylog.configuration.Configuration
import ru.ralnerix.launcher.client.controller.auth.AuthController
import ru.ralnerix.launcher.client.controller.main.MainController
import ru.ralnerix.launcher.client.misc.ExitLock
import ru.ralnerix.launcher.client.misc.LangManager
import ru.ralnerix.launcher.client.misc.MetricsManager
import ru.ralnerix.launcher.client.misc.Tray
import ru.ralnerix.launcher.client.misc.WeirdSemaphore
import ru.ralnerix.launcher.client.misc.launcherThread
import ru.ralnerix.launcher.client.misc.setUpIcon
import ru.ralnerix.launcher.common.client.UpdatingController
import ru.ralnerix.launcher.common.data.FunnelStage
import ru.ralnerix.launcher.common.logging.TinyLogHelper

class Main : Application() {

    override fun start(primaryStage: Stage) {
        MetricsManager.reachStage(FunnelStage.LAUNCHER_OPENED)
        openInitialAuth(primaryStage)
    }

    companion object : UpdatingController {
        val exitLock = ExitLock()
        val exitSemaphore = WeirdSemaphore()

        /**
         * Set when the backend asks that a rejected session is not logged in again by itself.
         */
        @Volatile
        var preventRelog = false

        val circe18: Font by lazy { Font.font("Circe", 18.0) }

        private val shutdownHooks = ArrayList<Pair<String, () -> Unit>>()
        private val shuttingDown = AtomicBoolean()
        @Volatile
        private var wakeUpListener: (() -> Unit)? = null

        /**
         * Opens the login window in the stage; the controller logs in at once with a saved
         * session when auto-login is on.
         */
        fun openInitialAuth(stage: Stage) {
            val loader = FXMLLoader(Main::class.java.getResource("/assets/fxml/initial_auth.fxml"))
            loader.resources = LangManager
            loader.classLoader = Main::class.java.classLoader
            stage.initStyle(StageStyle.TRANSPARENT)
            stage.title = LangManager["title.auth"]
            stage.scene = Scene(loader.load<Pane>(), Color.TRANSPARENT)
            stage.setUpIcon()
            stage.sizeToScene()
            stage.isResizable = false
            stage.show()
            AuthController.initController<AuthController>(loader, stage, AuthController.cachedLogin)
        }

        /**
         * The hook runs once, when the launcher shuts down.
         */
        fun onShutdown(name: String, hook: () -> Unit) {
            synchronized(shutdownHooks) { shutdownHooks.add(name to hook) }
        }

        /**
         * Runs the shutdown hooks, waits for the work that must not be cut off, then ends the
         * process. Only the first call does anything.
         */
        fun shutdown() {
            if (!shuttingDown.compareAndSet(false, true)) return
            launcherThread(name = "shutdown") {
                val hooks = synchronized(shutdownHooks) { shutdownHooks.toList().also { shutdownHooks.clear() } }
                for ((name, hook) in hooks) {
                    try {
                        hook()
                    } catch (e: Exception) {
                        println("Shutdown hook $name failed")
                        e.printStackTrace()
                    }
                }
                exitSemaphore.weirdWait(30_000)
                exitLock.exit()
                exitProcess(0)
            }
        }

        fun setWakeUpListener(listener: () -> Unit) {
            wakeUpListener = listener
        }

        /**
         * Brings the launcher's window forward; false when there is no window to bring.
         */
        override fun wakeUp(): Boolean {
            val listener = wakeUpListener ?: return false
            Platform.runLater(Function0Runnable(listener))
            return true
        }

        /**
         * Tells through the tray that a client has been downloaded while the window is hidden.
         */
        fun notifyDownloaded(caption: String) {
            val stage = MainController.instance?.stage
            if (stage != null && stage.isShowing && !stage.isIconified) return
            Tray.notify(LangManager["tray.notification.downloaded.title"], LangManager["tray.notification.downloaded.text"].format(caption))
        }

        /**
         * A downloaded launcher update waits to be offered when the main window opens.
         */
        @Volatile
        var updatePending = false

        override fun requestUpdate() {
            updatePending = true
            // Without a main window the offer waits for it (the toolkit may not even run yet)
            if (MainController.instance != null) Platform.runLater { MainController.instance?.offerUpdate() }
        }

        /**
         * Ends the launcher and starts it again the way this process was started, so the
         * bootstrap applies a downloaded update.
         */
        fun restart() {
            val info = ProcessHandle.current().info()
            val command = listOf(info.command().orElse("java")) + info.arguments().orElse(emptyArray())
            Runtime.getRuntime().addShutdownHook(Thread {
                ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            })
            shutdown()
        }

        @JvmStatic
        fun main(args: Array<String>) {
            // Loaded by the bootstrap's class loader, so libraries must look up resources here
            Thread.currentThread().contextClassLoader = Main::class.java.classLoader
            Configuration.set("writer", "rolling file")
            Configuration.set("writer.file", "logs/launcher_{date:yyyy-MM-dd_HH.mm.ss}.log")
            Configuration.set("writer.backups", "4")
            Configuration.set("writer.format", "{date:HH:mm:ss.SSS} [{thread}] {level}: {message}")
            TinyLogHelper.wrapJava()
            Platform.setImplicitExit(false)
            launch(Main::class.java, *args)
        }
    }
}
