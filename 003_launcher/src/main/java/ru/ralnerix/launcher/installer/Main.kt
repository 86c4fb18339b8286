/*
 * A JavaFX installer that shows its window from main.fxml and copies the launcher, a bundled JVM
 * and its files into a chosen root folder. main first tees stdout and stderr into a log file, then
 * starts the UI; start hands the stage and the command-line arguments to MainController.
 * runInstallation does the install on a worker thread: an optional download, moving old client
 * folders, a registry uninstall entry, file copies and shortcuts. It reports progress from 0 to 1
 * through InstallationListener, then releases the single-instance lock and starts the installed
 * exe.
 */
package ru.ralnerix.launcher.installer

import it.sauronsoftware.junique.JUnique
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.PrintStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import javafx.application.Application
import javafx.fxml.FXMLLoader
import javafx.scene.Scene
import javafx.scene.image.Image
import javafx.scene.layout.Pane
import javafx.scene.paint.Color
import javafx.stage.Stage
import javafx.stage.StageStyle
import javax.swing.filechooser.FileSystemView
import kotlin.concurrent.thread
import mslinks.ShellLink
import ru.ralnerix.launcher.common.client.ClientCore
import ru.ralnerix.launcher.common.client.deleteDirectoryWithRetries
import ru.ralnerix.launcher.common.client.downloadLauncher

class Main : Application() {

    override fun start(primaryStage: Stage) {
        val loader = FXMLLoader(Main::class.java.getResource("/fxml/main.fxml"))

        // Loads classes named in the FXML, such as the controller, through the same class loader
        // as Main.
        loader.classLoader = Main::class.java.classLoader
        val mainPane = loader.load<Pane>()
        // The FXML must declare MainController as its controller, or this typed fetch fails with a
        // cast error.
        val mainController = loader.getController<MainController>()
        mainController.stage = primaryStage
        primaryStage.scene = Scene(mainPane, Color.TRANSPARENT)
        primaryStage.sizeToScene()
        primaryStage.isResizable = false
        // initStyle must come before show(). With the transparent scene fill, the window has no
        // decorations and only what the pane paints is visible.
        primaryStage.initStyle(StageStyle.TRANSPARENT)
        primaryStage.icons.add(Image(input("/fxml/style/image/icon.png")))
        primaryStage.show()

        // The first raw argument is taken as a File and the rest as extra strings. With no
        // arguments the controller gets null and an empty list.
        if (parameters.raw.isEmpty()) {
            mainController.initializeController(null, listOf())
        } else {
            mainController.initializeController(File(parameters.raw.first()), parameters.raw.drop(1))
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Runs before launch so that output from the whole UI run is captured in the log file.
            setupLogging()
            launch(Main::class.java, *args)
        }

        private fun setupLogging() {
            val logsPath = ClientCore.roamingFolder.resolve("EXBO").resolve("installer-logs")
            logsPath.mkdirs()
            try {
                // Sorted oldest first and dropLast(4) spares the newest four. With 6 old logs the
                // 2 oldest are deleted, and the new log below makes five.
                logsPath.listFiles()
                    ?.sortedBy { it.lastModified() }
                    ?.dropLast(4)
                    ?.forEach { it.delete() }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // The timestamp goes down to seconds, so two runs in the same second would target the
            // same file name.
            val logFilePath = logsPath.resolve("ExboInstaller-${SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(Date())}.log")
            // If the file cannot be opened, log stays null and output only goes to the console.
            val logOutput = try {
                FileOutputStream(logFilePath)
            } catch (e: Exception) { e.printStackTrace(); null}
            System.setErr(wrapOutput(System.err, logOutput))
            System.setOut(wrapOutput(System.out, logOutput))
        }

        /**
         * Each byte goes to the log first, then to the target. Autoflush flushes on println.
         * stdout and stderr share one FileOutputStream, so their bytes interleave in one file.
         */
        private fun wrapOutput(target: PrintStream, log: OutputStream?): PrintStream {
            return PrintStream(object : OutputStream() {

                override fun write(b: Int) {
                    log?.write(b)
                    target.write(b)
                }

            }, true)
        }

        fun input(path: String): InputStream {
            // The !! throws NullPointerException when the resource is not on the classpath.
            return Main::class.java.getResourceAsStream(path)!!
        }

        fun runInstallation(rootFolder: File,
                            listener: InstallationListener,
                            desktopLink: Boolean,
                            startMenuLink: Boolean,
                            launcherDownloaded: Boolean,
                            additionalLinks: List<String>) {
            listener.setProgress("", .0)
            // Everything after this runs off the JavaFX thread, so listener methods are called
            // from this worker thread.
            thread {
                try {
                    if (!launcherDownloaded) {
                        listener.setProgress("Загрузка файлов", .0)
                        val launcherPath = File("launcher")
                        // Downloads into "launcher" relative to the working directory. Progress is
                        // scaled into 0..0.6: 30 of 100 MB loaded gives 0.18 and "Осталось: 70.0
                        // МБ".
                        downloadLauncher(launcherPath, null) { loaded, total ->
                            listener.setProgress("Загрузка файлов. Осталось: ${toMemoryFormat(total - loaded)}", loaded.toDouble() / total.toDouble() * 0.6)
                        }
                    }

                    listener.setProgress("Перенос скачанных клиентов", 0.6)

                    moveClients(rootFolder)

                    // delete() just returns false when the file is absent; the result is not
                    // checked.
                    val oldExe = rootFolder.resolve("ExboLauncher.exe")
                    oldExe.delete()

                    listener.setProgress("Установка флагов реестра", 0.7)
                    // Sets the root in ClientCore before the registry step that follows.
                    ClientCore.setRoot(rootFolder.absolutePath)

                    registerUninstaller(rootFolder)

                    rootFolder.mkdirs()

                    listener.setProgress("Копирование файлов JVM", 0.75)

                    // The source is "java" in the working directory. The target is wiped first, so
                    // files from an earlier install do not remain.
                    val jvmPath = File("java")
                    val copyTo = rootFolder.resolve("java")
                    copyTo.deleteRecursively()
                    for (file in jvmPath.walkTopDown()) {
                        if (!file.isFile) continue
                        try {
                            // Only the parent part of the relative path is used. Files directly in
                            // jvmPath have no parent (java/release gives null) and are skipped;
                            // java/bin/x.dll gives "bin".
                            val relative = file.relativeTo(jvmPath).parentFile ?: continue
                            val targetFolder = copyTo.resolve(relative).absoluteFile
                            check(targetFolder.exists() || targetFolder.mkdirs())
                            { "Unable to create dir $targetFolder" }
                            // Copies to a .tmp name and then renames it, so the final name only
                            // appears once a full copy exists. The old target is deleted first so
                            // the rename does not meet an existing file.
                            val tmp = targetFolder.resolve(file.name + ".tmp")
                            file.copyTo(tmp, true)
                            val targetFile = targetFolder.resolve(file.name)
                            targetFile.deleteRecursively()
                            check(tmp.renameTo(targetFile)) { "Unable to rename file to $targetFile" }
                        } catch (e: Exception) {
                            // This path calls onCompleted and leaves the thread, skipping the lock
                            // release and launcher start at the end.
                            ClientCore.showErrorDialog("Не получилось скопировать файлы JVM. Попробуйте отключить антивирус или освободить место на диске.", e)
                            listener.onCompleted()
                            return@thread
                        }
                    }


                    listener.setProgress("Копирование файлов", 0.85)

                    // "launcher" is the folder filled by the download step. Each item is copied
                    // under its own name into rootFolder, overwriting existing files.
                    val targetFiles = listOf(File("launcher"), File("icon.ico"), File("bootstrap.jar"))
                    targetFiles.forEach {
                        if (!it.copyRecursively(rootFolder.resolve(it.name), true)) {
                            ClientCore.showErrorDialog("Не удалось скопировать один из файлов лаунчера." +
                                    "Попробуйте отключить антивирус или освободить место на диске.")
                            listener.onCompleted()
                            return@thread
                        }
                    }

                    // The exe is placed in java/bin only after the JVM copy, because the java
                    // folder is wiped and rebuilt above.
                    // Kept runnable where files have an executable bit, which copyTo does not carry over
                    File("ExboLauncher.exe").copyTo(rootFolder.resolve("java").resolve("bin").resolve("ExboLauncher.exe"), true)
                        .setExecutable(true)

                    // Created even when moveClients returned early, so runtime always exists after
                    // a successful copy.
                    rootFolder.resolve("runtime").mkdirs()
                    try {
                        // Failures here are only logged, so the install goes on to the shortcuts.
                        rootFolder.resolve("launcher.new").deleteDirectoryWithRetries()
                        rootFolder.resolve("launcher.new.part").deleteDirectoryWithRetries()
                        rootFolder.resolve("update.marker").deleteDirectoryWithRetries()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    listener.setProgress("Создание ярлыков", 0.95)

                    // Shortcuts point at the exe copied into java/bin above, not at the one in the
                    // working directory.
                    val launcherLinkPath = rootFolder.resolve("java").resolve("bin").resolve("ExboLauncher.exe")

                    // The path relative to the link is given, as mslinks can only work it out for Windows paths
                    val shellLink = ShellLink.createLink(launcherLinkPath.absolutePath)
                            .setWorkingDir(rootFolder.absolutePath)
                            .setRelativePath(launcherLinkPath.relativeTo(rootFolder).path)
                    shellLink.saveTo(rootFolder.resolve("Launcher.lnk").absolutePath)

                    // The saved Launcher.lnk is read back, and the same link data is written to
                    // every shortcut location.
                    val preparedLauncherLink = ShellLink(rootFolder.resolve("Launcher.lnk").absolutePath)
                    createShortcuts(preparedLauncherLink, desktopLink, startMenuLink, additionalLinks)
                    listener.setProgress("Запуск...", 1.0)
                } catch (e: Exception) {
                    // An outer failure is reported, but execution still falls through to release
                    // the lock and start the launcher.
                    e.printStackTrace()
                    listener.onException(e)
                }
                // Releases the "exbo_launcher" lock before the exe starts, so a process asking for
                // that id can obtain it.
                tryReleaseLock()
                runLauncher(rootFolder, listener::onCompleted)
            }
        }

        private fun fetchOldLauncherDir(): File? {
            // A file whose text is a folder path. The result is null when the file is absent, the
            // read fails or the named folder does not exist.
            val oldCoreDir = ClientCore.roamingFolder.resolve(".mcgc").resolve("exboLaucnher.1")
            if (!oldCoreDir.exists()) return null
            return try {
                File(oldCoreDir.readText()).takeIf { it.exists() }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        fun moveClients(rootFolder: File) {
            // The return inside run exits moveClients itself when there is no old folder.
            val base = run {
                fetchOldLauncherDir() ?: return
            }
            val runtime = File(rootFolder, "runtime")
            val oldSaved = File(runtime, "clients")
            // The clients file is written at the end of every migration, even with zero entries,
            // so this check makes the migration run once.
            if (oldSaved.exists()) return
            runtime.mkdirs()
            val files = base.listFiles() ?: return
            val locations = HashMap<String, String>()
            for (file in files) {
                if (!file.isDirectory) continue
                // Folders starting with "java" are skipped, and only the three named client
                // folders are moved.
                if (file.name.startsWith("java")) continue
                if (
                    file.name == "falloutcraft"
                    || file.name == "stalcraft_pts"
                    || file.name == "stalcraft"
                ) {
                    val destination = File(runtime, file.name)
                    // An existing destination is never overwritten; that client is left in place
                    // and not recorded.
                    if (destination.exists()) continue
                    // renameTo makes at most five attempts, 300 ms apart. repeats reaches 0 only
                    // when all five failed, and such a folder is left out of locations.
                    var repeats = 5
                    while (repeats > 0 && !file.renameTo(destination)) {
                        repeats--
                        try {
                            Thread.sleep(300)
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }
                    }
                    if (repeats == 0) continue
                    locations[file.name] = destination.absolutePath
                }
            }
            try {
                val f = File(runtime, "clients")
                // Format: an int count, then for each entry writeUTF(name) and writeUTF(absolute
                // path). A reader must use DataInputStream in that same order.
                val output = DataOutputStream(FileOutputStream(f))
                try {
                    output.writeInt(locations.size)
                    for ((clientName, location) in locations) {
                        output.writeUTF(clientName)
                        output.writeUTF(location)
                    }
                } finally {
                    output.close()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * The exe starts on its own thread and is not awaited. onCompleted runs right away on the
         * caller's thread, usually before the process starts. The sleep only delays the end of
         * that worker.
         */
        fun runLauncher(rootFolder: File, onCompleted: () -> Unit) {
            thread {
                try {
                    val exePath = rootFolder.resolve("java").resolve("bin").resolve("ExboLauncher.exe").absolutePath
                    ProcessBuilder(listOf(exePath))
                        .directory(rootFolder)
                        .start()
                    Thread.sleep(5000)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            onCompleted()
        }

        @Synchronized
        fun tryReleaseLock() {
            JUnique.releaseLock("exbo_launcher")
        }

        /**
         * Widens to Long and uses the same formatting.
         */
        private fun toMemoryFormat(bytes: Int): String {
            return toMemoryFormat(bytes.toLong())
        }

        /**
         * Uses 1024-based steps and truncates to two decimals. 1536 gives 1.5 КБ; 1,500,000 gives
         * 1.4305 MiB, then 143, then 1.43 МБ. Values below 1024, including negatives, print as
         * bytes.
         */
        private fun toMemoryFormat(bytes: Long): String {
            return if (bytes < 1024) "$bytes Б"
            else if (bytes < 1024 * 1024) "${(bytes / 1024.0 * 100).toInt() / 100.0} КБ"
            else if (bytes < 1024 * 1024 * 1024) "${(bytes / 1024.0 / 1024 * 100).toInt() / 100.0} МБ"
            else "${(bytes / 1024.0 / 1024 / 1024 * 100).toInt() / 100.0} ГБ"
        }

        fun registerUninstaller(rootFolder: File) {
            // Every value below goes under this one uninstall key, through ClientCore's registry
            // helpers.
            val installerData = "Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\EXBO"

            ClientCore.writeStringToRegistry(installerData, "DisplayIcon", rootFolder.resolve("icon.ico").absolutePath)
            ClientCore.writeStringToRegistry(installerData, "DisplayName", "EXBO Launcher")
            ClientCore.writeStringToRegistry(installerData, "DisplayVersion", ClientCore.version)
            // Stored as year, month and day, e.g. 20240131, as the installed-programs list reads it.
            ClientCore.writeStringToRegistry(installerData, "InstallDate", SimpleDateFormat("yyyyMMdd").format(Date()))
            ClientCore.writeStringToRegistry(installerData, "InstallLocation", rootFolder.absolutePath)
            ClientCore.writeStringToRegistry(installerData, "Publisher", "EXBO")
            ClientCore.writeDwordToRegistry(installerData, "NoRepair", 1)
            // In the UninstallString below, "true&&" has no space, so the variable is exactly
            // "true". Each && runs the next step only if the last one exited with 0: the exe, then
            // ten pings to localhost as a pause, then rmdir of the whole root folder.
            ClientCore.writeDwordToRegistry(installerData, "NoModify", 1)
            // Paths are quoted so that install folders containing spaces work
            ClientCore.writeStringToRegistry(installerData, "UninstallString",
                    "cmd /c set EXBO_LAUNCHER_UNINSTALL=true&& " +
                            "\"${rootFolder.resolve("java").resolve("bin").resolve("ExboLauncher.exe").absolutePath}\" && " +
                            "ping -w 1000 -n 10 127.0.0.1 && rmdir /Q /S \"${rootFolder.absolutePath}\"")
        }

        fun createShortcuts(link: ShellLink, desktop: Boolean, startMenu: Boolean, additionalLinks: List<String>) {
            if (desktop) {
                // Any existing EXBO.lnk is removed and an empty file created, then saveTo writes
                // the link content into it.
                val desktopDir = FileSystemView.getFileSystemView().homeDirectory
                val destination = desktopDir.resolve("EXBO.lnk")
                if (destination.exists()) {
                    destination.deleteRecursively()
                }
                destination.parentFile.mkdirs()
                destination.createNewFile()
                link.saveTo(destination.absolutePath)
            }
            if (startMenu) {
                // The Start Menu\Programs path is built under ClientCore.roamingFolder and created
                // if missing. Any existing EXBO.lnk is overwritten by saveTo.
                val startMenuDir = ClientCore.roamingFolder.resolve("Microsoft")
                        .resolve("Windows").resolve("Start Menu").resolve("Programs")
                startMenuDir.mkdirs()
                link.saveTo(startMenuDir.resolve("EXBO.lnk").absolutePath)
            }
            // Each entry is a full path for a link file. An entry naming an existing directory is
            // skipped. Errors, including a null parent, are logged per entry and the rest go on.
            additionalLinks.forEach {
                try {
                    val dir = File(it).absoluteFile
                    dir.parentFile.mkdirs()
                    if (!dir.isDirectory) {
                        link.saveTo(dir.absolutePath)
                    }
                } catch (e: Exception) {e.printStackTrace()}
            }

        }
    }
}
