/*
 * Holds the launcher's global settings and builds the settings screen from them. When the
 * companion is first used, its property initializers create every entry, and then `init` groups
 * the entries into captioned categories, fills `idToEntry`, loads saved values and registers a
 * shutdown hook that saves them. `loadSettings` and `saveSettings` exchange a flat JSON object
 * keyed by entry id with each entry's `read`/`write`. The FXML `initialize` walks `entries` in
 * registration order and stacks category headers, divider images and entry nodes at absolute
 * positions inside the scroll pane, then adds a button that opens the logs folder.
 */
package ru.ralnerix.launcher.client.controller.settings

import com.beust.klaxon.JsonObject
import com.beust.klaxon.JsonReader

import java.awt.Desktop
import java.io.File
import java.io.FileNotFoundException
import java.io.StringReader

import javafx.fxml.FXML
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.image.ImageView
import javafx.scene.input.ContextMenuEvent
import javafx.scene.layout.Background
import javafx.scene.layout.Pane
import javafx.scene.paint.Paint
import javafx.scene.text.Font
import javafx.scene.text.FontSmoothingType
import javafx.scene.text.Text

import ru.ralnerix.launcher.client.Main
import ru.ralnerix.launcher.client.Native
import ru.ralnerix.launcher.client.controller.main.ExceptionSubController
import ru.ralnerix.launcher.client.controller.main.MainController
import ru.ralnerix.launcher.client.controller.settings.checkBox.CheckBoxEntry
import ru.ralnerix.launcher.client.controller.settings.numeric.NumericEntry
import ru.ralnerix.launcher.client.controller.settings.progression.ProgressionEntry
import ru.ralnerix.launcher.client.controller.settings.radio.RadioButtonEntry
import ru.ralnerix.launcher.client.download.DownloadManager
import ru.ralnerix.launcher.client.misc.LangManager
import ru.ralnerix.launcher.client.misc.RegistryManager
import ru.ralnerix.launcher.client.misc.image
import ru.ralnerix.launcher.client.misc.imageFX
import ru.ralnerix.launcher.client.misc.makeBrightnessable
import ru.ralnerix.launcher.client.misc.memorySize
import ru.ralnerix.launcher.client.misc.renameOrThrow
import ru.ralnerix.launcher.common.client.ClientCore
import ru.ralnerix.launcher.common.client.SystemArch
import ru.ralnerix.launcher.common.client.deleteDirectoryWithRetries
import ru.ralnerix.launcher.common.util.clamp

class SettingsController {

    companion object {
        /**
         * Categories in registration order, each paired with its registrations; `initialize` reads
         * this list to lay out the screen.
         */
        private val entries = ArrayList<Pair<String, List<Registration>>>()

        /**
         * Shared by load and save; registering the same id twice would keep only the later entry
         * here.
         */
        internal val idToEntry = HashMap<String, SettingsEntry>()
        /**
         * Its initial value comes from the registry when the companion is built, and each change
         * writes the registry entry or removes it.
         */
        val runOnStartUp = object : CheckBoxEntry(isRunOnStartEnabled()) {
            // the state is taken from the registry, the stored value is ignored
            override fun read(value: Any) {}

        }.onUpdate { switchRunOnStart(it) }
        val startOnDownloaded = CheckBoxEntry(true)
        val hideToTray = CheckBoxEntry(true)
        val analyzeDefender = CheckBoxEntry(true)
        val p2p = RadioButtonEntry(listOf(
            "Всегда",
            "Кроме мобильных сетей",
            "Никогда"
        ), 1)
        /**
         * The default depends on memory, for example 2048 gives index 0, 4096 gives 1 and 8192
         * gives 2; a saved value replaces it in `loadSettings`.
         */
        val exit = RadioButtonEntry(
            listOf(
                "При старте игры",
                "При завершении игры",
                "Никогда"
            ),
            when {
                memorySize < 3072 -> 0
                memorySize < 6144 -> 1
                else -> 2
            }
        )
        /**
         * Starts at half of the range; the label shows the heap size `calcHeapSize` derives from
         * the slider value.
         */
        internal val ramEntry = ProgressionEntry(0.5) { "${calcHeapSize(it)}MB" }
        /**
         * The entered value is multiplied by 1024 before it reaches `DownloadManager`, so 500
         * becomes 512000.
         */
        val downloadSpeed = NumericEntry(0).onUpdate { newValue -> DownloadManager.downloadLimit(newValue.toLong() * 1024) }
        val uploadSpeed = NumericEntry(0).onUpdate { newValue -> DownloadManager.uploadLimit(newValue.toLong() * 1024) }

        /**
         * On x86 the adjustable part is capped at 256; otherwise it is `memorySize` minus 1024,
         * clamped to 0..3584, and 512 is always added. For example, with 8192 and a value of 0.5,
         * 7168 clamps to 3584, so 1792 + 512 = 2304; on x86, 0.5 gives 640.
         */
        internal fun calcHeapSize(value: Double): Int {
            val max = if (ClientCore.arch == SystemArch.X86) 256L else (memorySize - 1024).clamp(0, 3584)
            return (max * value).toInt() + 512
        }

        val heapSize: Int get() = calcHeapSize(ramEntry.value.toDouble())

        /**
         * `registerEntries` must run before `loadSettings`, because loading finds entries only
         * through `idToEntry`.
         */
        init {
            registerEntries()
            loadSettings()
            Main.onShutdown("settings") {
                println("Saving settings...")
                saveSettings()
            }
        }

        private fun registerEntries() {
            category(LangManager.get("settings.category.game")) {
                register("ram", LangManager.get("settings.ram"), ramEntry)
                register("exit_new", LangManager.get("settings.exit"), exit)
            }
            category(LangManager.get("settings.category.updates")) {
                register("download", LangManager.get("settings.download_limit"), downloadSpeed)
                register("upload", LangManager.get("settings.upload_limit"), uploadSpeed)
                register("p2p", LangManager.get("settings.p2p"), p2p)
                register("defender", LangManager.get("settings.defender"), analyzeDefender)
                register("start_on_downloaded", LangManager.get("settings.start_on_downloaded"), startOnDownloaded)
            }
            category(LangManager.get("settings.category.others")) {
                register("tray", LangManager.get("settings.tray"), hideToTray)
                register("run_on_start", LangManager.get("settings.run_on_start"), runOnStartUp)
            }
        }

        /**
         * Failures are printed and swallowed, so the checkbox may then disagree with the registry
         * until the next start reads it back.
         */
        internal fun switchRunOnStart(newValue: Boolean) {
            try {
                if (newValue) enableRunOnStart() else disableRunOnStart()
            } catch (e: Exception) {
                e.printStackTrace()
            }


        }

        /**
         * Builds a quoted path with backslashes, which must match the stored registry value
         * exactly for `isRunOnStartEnabled` to report true.
         */
        private fun makeExecutablePath(): String = "\"${File(RegistryManager.launcherRoot).resolve("java").resolve("bin").resolve("ExboLauncher.exe").invariantSeparatorsPath.replace('/','\\')}\""

        /**
         * Returns false when the value is absent, differs, or the read throws.
         */
        private fun isRunOnStartEnabled(): Boolean {
            return try {
                Native.readRegString("Software\\Microsoft\\Windows\\CurrentVersion\\Run", "EXBOLauncher")?.equals(makeExecutablePath()) == true
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }
        }

        private fun enableRunOnStart() = Native.writeRegString("Software\\Microsoft\\Windows\\CurrentVersion\\Run", "EXBOLauncher", makeExecutablePath())

        private fun disableRunOnStart() = Native.deleteRegKey("Software\\Microsoft\\Windows\\CurrentVersion\\Run", "EXBOLauncher")

        /**
         * Collects one category's registrations and also writes each into the global `idToEntry`.
         */
        private class EntriesRegister {
            val entries = ArrayList<Registration>()
            fun register(id: String, caption: String, entry: SettingsEntry) {
                entries.add(Registration(caption, id, entry))
                idToEntry[id] = entry
            }
        }

        private fun category(name: String, block: EntriesRegister.() -> Unit) {
            val registry = EntriesRegister().apply(block)
            entries.add(Pair(name, registry.entries))
        }

        /**
         * The path is relative, so the file lives in the working directory. Unknown ids and null
         * values are skipped, and a missing file (with no backup) is ignored silently, leaving the
         * defaults.
         */
        private fun loadSettings() {
            val file = File("settings.json")

            try {
                // fall back to the backup left by the last save
                val oldFile = File(file.parentFile, file.name + ".old")
                val fileToRead = when {
                    file.exists() -> file
                    oldFile.exists() -> oldFile
                    else -> throw FileNotFoundException(file.name)
                }
                fileToRead.inputStream().use {
                    val json = it.reader().readText()
                    val jsonObj = JsonReader(StringReader(json)).nextObject()
                    jsonObj.map.forEach { id, value ->
                        val entry = idToEntry[id] ?: return@forEach
                        entry.read(value ?: return@forEach)

                    }
                    // The legacy `exit` key is not registered, so the loop above skips it; here it
                    // can only lower the loaded value, for example a stored 2 with an old value of
                    // 0 becomes 0.
                    val oldExit = (jsonObj["exit"] as? Number)?.toInt()
                    if (oldExit != null) exit.value = minOf(exit.value, oldExit)
                }

            } catch (e: Exception) {
                if (e !is FileNotFoundException) {
                    println("Can't load all settings")
                    e.printStackTrace()
                }
            }
        }

        /**
         * Writes `.new`, moves the current file to `.old`, then renames `.new` into place; if the
         * process stops between the renames, `loadSettings` finds only `.old` and reads it.
         */
        fun saveSettings() {
            Main.exitLock.work {
                try {
                    // write to a temp file first, keep the previous file as .old
                    val file = File("settings.json")
                    val tempFile = File(file.parentFile, file.name + ".new")
                    // Removes any `.new` left by an interrupted save before writing.
                    tempFile.deleteDirectoryWithRetries()
                    val oldFile = File(file.parentFile, file.name + ".old")
                    tempFile.outputStream().buffered().use {
                        val json = JsonObject()
                        // Every registered id is written, and nothing else, so the legacy `exit`
                        // key is dropped after the first save.
                        idToEntry.forEach { (id, entry) -> json[id] = entry.write() }
                        it.writer().use { it.write(json.toJsonString(true, false)) }
                    }
                    if (file.exists()) {
                        oldFile.deleteDirectoryWithRetries()
                        file.renameOrThrow(oldFile)
                    }
                    // Clears the target name so the rename that follows does not collide.
                    file.deleteDirectoryWithRetries()
                    tempFile.renameOrThrow(file)
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Any failure in the sequence is reported to the user through the exception
                    // sub-controller instead of being rethrown.
                    MainController.fetchSubController(ExceptionSubController::class.java)
                        .appear(LangManager.get("main.exception.settings_failed_to_save"), LangManager.get("main.exception.settings_failed_to_save.desc"))
                }
            }
        }

        private data class Registration(val caption: String, val id: String, val entry: SettingsEntry)
    }

    @FXML
    private lateinit var scroll: ScrollPane

    @FXML
    private fun initialize() {
        // Consuming the request at the filter stage keeps any context menu from appearing over the
        // settings.
        scroll.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED) {
            it.consume()
        }

        val nodes = ArrayList<Node>()
        var y = -4.0
        for ((name, registrations) in entries) {

            nodes.add(Label(name).apply {
                font = Font.font("europe", 24.0)
                textFill = Paint.valueOf("#ffffff")
                layoutX = 14.0
                layoutY = y
                y += 32
            })
            nodes.add(ImageView().apply {
                image = imageFX("/assets/fxml/style/image/line_settings_main.png")
                fitHeight = 1.0
                fitWidth = 407.0
                layoutX = 14.0
                layoutY = y
                y += 7
            })
            var first = true
            // Dividers go only between entries, never above the first one in a category.
            registrations.forEach { (caption, _, entry) ->
                if (!first) nodes.add(ImageView().apply {
                    image = imageFX("/assets/fxml/style/image/line_settings_group.png")
                    fitHeight = 1.0
                    fitWidth = 407.0
                    layoutX = 14.0
                    layoutY = y
                    y += 1
                })
                first = false
                nodes.add(entry.getNode(caption).apply {
                    layoutX = 20.0
                    layoutY = y
                    // Advances by the node's preferred height for a width of 500, so the next row
                    // starts directly below.
                    y += prefHeight(500.0)
                })
            }
            y += 24
        }

        // Placed at the offset left after the last category.
        nodes.add(bakeLogsButton(y))

        scroll.content = Pane().apply { children.addAll(nodes) }
    }

    /**
     * A pane styled as a button; clicking opens the `logs` directory, resolved against the working
     * directory, with the desktop's default handler.
     */
    private fun bakeLogsButton(y: Double): Node {
        return Pane().apply {
            background = Background(image("/assets/fxml/style/image/offline_button.png"))
            makeBrightnessable()
            children.add(
                Text(LangManager["main.open_logs"]).apply {
                    layoutX = 82.0
                    layoutY = 29.0
                    font = Main.circe18
                    fill = Paint.valueOf("#b1b1b1")
                    fontSmoothingType = FontSmoothingType.GRAY
                }
            )
            setOnMouseClicked { Desktop.getDesktop().open(File("logs").absoluteFile) }
            prefWidth = 318.0
            prefHeight = 46.0
            layoutY = y
            layoutX = 20.0
        }
    }
}
