/*
 * Starts a single launcher instance, mirrors console output into a log file, installs any staged
 * update and then runs the main of launcher.jar from its own class loader. A second start finds
 * the JUnique lock held, asks the running instance to show itself and exits. Updates go through
 * two stages: a download fills launcher.new.part and renames it to launcher.new, and a later start
 * moves those files into launcher. update.marker exists only while a background download is
 * running, and main and the message handler thread share updatingController.
 */
package ru.ralnerix.bootstrap

import bootstrap.launcher.common.client.ClientCore
import bootstrap.launcher.common.client.LangManager
import bootstrap.launcher.common.client.deleteDirectoryWithRetries
import bootstrap.launcher.common.client.downloadLauncher
import bootstrap.launcher.common.client.readLauncherVersion
import bootstrap.launcher.common.client.requiresUpdate

import it.sauronsoftware.junique.AlreadyLockedException
import it.sauronsoftware.junique.JUnique
import it.sauronsoftware.junique.MessageHandler

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.PrintStream
import java.net.URLClassLoader
import java.text.SimpleDateFormat
import java.util.Date

import kotlin.concurrent.thread

import ru.ralnerix.launcher.common.client.UpdatingController

object Main {

    /**
     * Resolved against the working directory, so the launcher folders sit one level above it,
     * while logs is created inside it.
     */
    val launcherRoot = File("./..")
    private val launcherDir = launcherRoot.resolve("launcher")
    private val updateDir = launcherRoot.resolve("launcher.new")
    private val downloadDir = launcherRoot.resolve("launcher.new.part")
    private val updateMarker = launcherRoot.resolve("update.marker")
    /**
     * Volatile because main writes it and JUnique's handler thread reads it; until the launcher
     * class is loaded it is null, and a "show" request then gets "ERROR".
     */
    @Volatile private var updatingController : UpdatingController? = null

    // Duplicates everything written to the stream into the log file, if there is one
    private fun wrapOutput(target: PrintStream, log: OutputStream?): PrintStream {
        val output = object : OutputStream() {
            override fun write(b: Int) {
                target.write(b)
                log?.write(b)
            }

            override fun flush() {
                target.flush()
                log?.flush()
            }
        }
        // Autoflush makes each println reach the log file at once.
        return PrintStream(output, true)
    }

    private fun setupLogging() {
        val logsPath = File("logs")
        logsPath.mkdirs()

        try {
            // Sorted oldest first, with the four newest kept: seven entries lose their three
            // oldest, and the new log brings the count to five.
            logsPath.listFiles()
                ?.sortedBy { it.lastModified() }
                ?.dropLast(4)
                ?.forEach(File::delete)
        } catch(e: IOException) {
            e.printStackTrace()
        }

        val date = SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(Date())
        val logFilePath = logsPath.resolve("ExboLauncher-$date.log")
        // If the log cannot be opened, output goes only to the console.
        val logOutput = try {
            FileOutputStream(logFilePath)
        } catch(e: Exception) {
            e.printStackTrace()
            null
        }
        System.setErr(wrapOutput(System.err, logOutput))
        System.setOut(wrapOutput(System.out, logOutput))
    }

    private fun downloadUpdateIfRequired() : Boolean {
        return try {
            // When no update is needed, nothing on disk is touched.
            if (!requiresUpdate(launcherDir)) return false
            println("Update started")
            val result = downloadLauncher(downloadDir, launcherDir, null)
            // launcher.new is cleared so the rename has a free target; the rename still happens
            // when the download reports false.
            updateDir.deleteDirectoryWithRetries()
            downloadDir.renameTo(updateDir)
            result
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    private fun applyUpdateIfDownloaded() {
        if (!updateDir.exists()) return
        // An empty folder, or one that cannot be listed (null), counts as nothing to apply.
        if (updateDir.listFiles()?.isEmpty() != false) return
        val updateVersion = readLauncherVersion(updateDir) ?: return
        val currentVersion = readLauncherVersion(launcherDir)
        // A staged version equal to the installed one means it was already applied; a missing
        // installed version always applies.
        if (currentVersion != null && updateVersion contentEquals currentVersion) return
        println("Applying update $updateVersion")
        // The version goes last and a failed move ends the walk, so an update that could not be
        // moved whole keeps its version and is applied again at the next start.
        updateDir.walkTopDown()
            .filter { it.isFile }
            .sortedBy { it == updateDir.resolve("version") }
            .forEach { file ->
                try {
                    val targetPath = file.relativeTo(updateDir)
                    val target = launcherDir.resolve(targetPath)
                    // The old file is deleted first because File.renameTo may fail when the target
                    // exists.
                    if (target.exists()) {
                        println("Deleting $target...")
                        target.deleteDirectoryWithRetries()
                    }
                    target.parentFile.mkdirs()
                    println("Moving $file to $target")
                    if (!file.renameTo(target)) throw IOException("Cannot move $file to $target")
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Rethrowing stops the walk; main reports it and still starts whatever is in
                    // launcher.
                    throw e
                }
            }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        try {
            // A second instance returns here before logging is set up.
            if (!wakeUpOrStartListening()) return
            setupLogging()
            println(args.joinToString())
            if (ClientCore.launcherRealm == ClientCore.LauncherRealm.RU) {
                LangManager.setLocale("ru")
            }

            // The marker survives only if the previous background update did not finish
            val updateBeforeLauncherStart = updateMarker.exists()
            if (updateBeforeLauncherStart) {
                downloadUpdateIfRequired()
                updateMarker.delete()
            }

            try {
                // A failed apply only shows a dialog, and startup continues.
                applyUpdateIfDownloaded()
            } catch (e: Exception) {
                e.printStackTrace()
                ClientCore.showErrorDialog(LangManager.get("bootstrap.update.error"), e)
            }

            if (!updateBeforeLauncherStart) {
                // The marker is created only when the background download will run; after a
                // foreground download it stays deleted.
                updateMarker.createNewFile()
            }
            val loader = URLClassLoader(arrayOf(launcherDir.resolve("launcher.jar").toURI().toURL()))
            val mainClass = loader.loadClass("ru.ralnerix.launcher.client.Main")
            // Reads the static Companion field of a Kotlin companion object; the cast works only
            // if the loaded class sees the same UpdatingController type as this code.
            val controller = mainClass.getDeclaredField("Companion")
                .get(null) as UpdatingController
            // Set before the launcher's main runs, so wake-up messages can reach it.
            updatingController = controller
            if (!updateBeforeLauncherStart) {
                thread {
                    val changed = downloadUpdateIfRequired()
                    updateMarker.delete()
                    // Files downloaded here are only applied at the next start; requestUpdate asks
                    // the running launcher to act on that.
                    if (changed) {
                        controller.requestUpdate()
                    }
                }
            }
            // Finds the first public method named main and calls it statically, passing the whole
            // args array as its one argument.
            mainClass.methods.find { it.name == "main" }!!
                .invoke(null, args)
        } catch (e: Exception) {
            e.printStackTrace()
            ClientCore.showErrorDialog(LangManager.get("bootstrap.start.error"), e)
            System.exit(-1)
        }
    }

    /**
     * Returns true when this process took the lock and false when another instance answered or
     * every attempt failed. Any answer other than "OK" or "ERROR" rethrows and counts as a failed
     * attempt. With 10 attempts and 300 ms between them, it waits at most nine sleeps, 2.7 s,
     * before showing the not-responding dialog.
     */
    private fun wakeUpOrStartListening(): Boolean {
        var attemptsLeft = 10
        val wakeupDelay = 300L
        try {
            while(true) {
                try {
                    try {
                        JUnique.acquireLock("exbo_launcher", WakeUpMessageHandler)
                        return true
                    } catch (e: AlreadyLockedException) {
                        return when (JUnique.sendMessage("exbo_launcher", "show")) {
                            "OK", "ERROR" -> false
                            else -> throw e
                        }
                    }
                } catch (e: Exception) {
                    attemptsLeft--
                    if (attemptsLeft > 0) {
                        Thread.sleep(wakeupDelay)
                        continue
                    } else {
                        throw e
                    }
                }
            }
        } catch (e: Exception) {
            ClientCore.showErrorDialog(LangManager.get("bootstrap.launcher.not_responding"))
        }
        return false
    }

    private object WakeUpMessageHandler : MessageHandler {
        /**
         * Runs in the first instance, and its return value becomes the result of the second
         * instance's sendMessage; on "ERROR" the dialog has already been shown here, so the second
         * instance exits quietly.
         */
        override fun handle(message: String?): String {
            return when (message) {
                "show" -> {
                    try {
                        if (updatingController?.wakeUp() == true) return "OK"
                        ClientCore.showErrorDialog(LangManager.get("bootstrap.launcher.already_running"))
                        "ERROR"
                    } catch (e: Exception) {
                        ClientCore.showErrorDialog(LangManager.get("bootstrap.launcher.already_running"))
                        "ERROR"
                    }
                }
                else -> "UNKNOWN_MESSAGE"
            }
        }
    }

}
