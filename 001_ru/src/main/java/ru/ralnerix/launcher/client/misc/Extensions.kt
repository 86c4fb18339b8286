/*
 * Shared helpers for the launcher client: JavaFX hover brightening, background-image builders,
 * byte-size and duration formatting with Russian unit labels, word wrapping by measured text
 * width, Klaxon-based JSON requests, crash-tolerant file writing and reading, and a thread wrapper
 * that handles errors. The `image` overloads pass their arguments down to the `Image`-based
 * overload, with path variants loading through the `imageFX` cache. `safeWrite` and `safeRead`
 * share the "<name>.new" and "<name>.old" sibling-file convention. `wrapString` measures each
 * candidate line with `computeTextWidth`.
 */
package ru.ralnerix.launcher.client.misc

import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.beust.klaxon.JsonValue
import com.beust.klaxon.Klaxon
import com.beust.klaxon.KlaxonException

import java.awt.Desktop
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.StringReader
import java.lang.management.ManagementFactory
import java.net.URI

import javafx.geometry.Side
import javafx.scene.Node
import javafx.scene.effect.ColorAdjust
import javafx.scene.image.Image
import javafx.scene.layout.BackgroundImage
import javafx.scene.layout.BackgroundPosition
import javafx.scene.layout.BackgroundRepeat
import javafx.scene.layout.BackgroundSize
import javafx.scene.text.Font
import javafx.scene.text.Text
import javafx.stage.Stage
import javafx.stage.Window

import kotlin.concurrent.thread

import ru.ralnerix.launcher.client.Main
import ru.ralnerix.launcher.common.client.ClientCore
import ru.ralnerix.launcher.common.client.deleteDirectoryWithRetries
import ru.ralnerix.launcher.common.util.debug

/**
 * Keyed by resource path and never evicted, so each image is decoded once for the life of the
 * process.
 */
private val imagesCache = HashMap<String, Image>()

/**
 * Returned by `wrapString` for empty input; every such caller gets this same list instance.
 */
val singleLine = listOf("")

/**
 * Entering sets a brightness-only `ColorAdjust`, replacing any effect already on the node; exiting
 * sets the effect to null, so any other effect on the node is lost too.
 */
fun <T : Node> T.makeBrightnessable(addition: Double = 0.2): T {
    setOnMouseEntered {
        effect = ColorAdjust(0.0, 0.0, addition, 0.0)
    }
    setOnMouseExited {
        effect = null
    }
    return this
}

/**
 * The condition is checked on every mouse entry, but exit always clears the effect whether or not
 * it was applied.
 */
fun <T : Node> T.makeBrightnessableOnCondition(addition: Double = 0.2, condition: () -> Boolean): T {
    setOnMouseEntered {
        if (condition()) {
            effect = ColorAdjust(0.0, 0.0, addition, 0.0)
        }
    }
    setOnMouseExited {
        effect = null
    }
    return this
}

fun <T> T.configure(action: T.() -> Unit): T {
    action(this)
    return this
}



fun Stage.setUpIcon() {
    icons.add(Image(input("/assets/fxml/style/image/icon.png")))
}



/**
 * Even-odd ray casting: each edge (j, i) that straddles the horizontal line through y flips
 * `inside` when its crossing lies to the right of x. The straddle test guarantees the two y values
 * differ, so the division never divides by zero. Example: for the square (0,0),(2,0),(2,2),(0,2)
 * and point (1,1), only the edges at x=0 and x=2 straddle; 1<0 fails and 1<2 flips once, giving
 * true. Points exactly on an edge may land on either side.
 */
fun isPointInPolygon(x: Double, y: Double, vertices: List<Pair<Double, Double>>): Boolean {
    var inside = false

    var i = 0
    var j = vertices.size - 1
    while (i < vertices.size) {
        if ((vertices[i].second > y) != (vertices[j].second > y) &&
                x < (vertices[j].first - vertices[i].first) * (y - vertices[i].second) / (vertices[j].second - vertices[i].second) + vertices[i].first) {
            inside = !inside
        }
        // Sets j to the current index before incrementing i, so j always trails as the previous
        // vertex, wrapping from the last vertex to the first.
        j = i++
    }

    return inside
}

/**
 * Does nothing when the desktop cannot browse, so the caller gets no signal that the link was not
 * opened.
 */
fun openUrl(url: String) {
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        Desktop.getDesktop().browse(URI(url))
    }
}

/**
 * Uses 1024-based steps and truncates to two decimals rather than rounding: 1500 gives 1.4648…
 * scaled to 146, shown as "1.46 КБ".
 */
fun Long.toMemoryFormat() : String {
    if (this < 1024) return "$this Б"
    if (this < 1024 * 1024) return "${((this / 1024.0 * 100).toInt() / 100.0)} КБ"
    if (this < 1024 * 1024 * 1024) return "${((this / 1024.0 / 1024 * 100).toInt() / 100.0)} МБ"
    return "${((this / 1024.0 / 1024 / 1024 * 100).toInt() / 100.0)} ГБ"
}

fun Int.toMemoryFormat() = this.toLong().toMemoryFormat()

/**
 * If the resource is missing, `input` throws and nothing is cached, so a later call retries the
 * load.
 */
fun imageFX(path: String): Image = imagesCache.computeIfAbsent(path) {
    Image(input(path))
}

/**
 * Total physical RAM in MiB, computed once at class initialisation; the cast requires the JDK's
 * `com.sun.management` bean.
 */
var memorySize = (ManagementFactory.getOperatingSystemMXBean() as com.sun.management.OperatingSystemMXBean)
        .totalPhysicalMemorySize / 1024 / 1024

/**
 * A missing resource surfaces as a bare `NullPointerException` with no message.
 */
private fun input(path: String) = Main::class.java.getResourceAsStream(path)?: throw NullPointerException()

fun inputNullabale(path: String): InputStream? = Main::class.java.getResourceAsStream(path)

/**
 * The offsets are absolute pixels from the left and top edges, and the size is absolute rather
 * than a percentage, contain or cover.
 */
fun image(path: String, x: Double, y: Double, width: Double, height: Double): BackgroundImage {
    return image(
            path,
            BackgroundPosition(Side.LEFT, x, false, Side.TOP, y, false),
            BackgroundSize(width, height, false, false, false, false)
    )
}

fun image(path: String, x: Double, y: Double): BackgroundImage {
    return image(
            path,
            BackgroundPosition(Side.LEFT, x, false, Side.TOP, y, false),
            BackgroundSize.DEFAULT
    )
}

fun image(
        path: String,
        position: BackgroundPosition,
        size: BackgroundSize
): BackgroundImage {
    return image(
            path,
            BackgroundRepeat.NO_REPEAT,
            BackgroundRepeat.NO_REPEAT,
            position,
            size
    )
}

fun image(
        path: String,
        repeatX: BackgroundRepeat = BackgroundRepeat.NO_REPEAT,
        repeatY: BackgroundRepeat = BackgroundRepeat.NO_REPEAT,
        position: BackgroundPosition = BackgroundPosition.DEFAULT,
        size: BackgroundSize = BackgroundSize.DEFAULT
): BackgroundImage {
    return image(
            imageFX(path),
            repeatX,
            repeatY,
            position,
            size
    )
}

fun image(
        image: Image,
        repeatX: BackgroundRepeat = BackgroundRepeat.NO_REPEAT,
        repeatY: BackgroundRepeat = BackgroundRepeat.NO_REPEAT,
        position: BackgroundPosition = BackgroundPosition.DEFAULT,
        size: BackgroundSize = BackgroundSize.DEFAULT
): BackgroundImage {
    return BackgroundImage(
            image,
            repeatX,
            repeatY,
            position,
            size
    )
}


/**
 * Takes seconds. Example: 3725 gives "1 ч. 2 м. 5 с.", with minutes taken modulo the hour.
 */
fun Long.toTimeFormat(): String {
    if (this < 60) return "$this с."
    if (this < 60 * 60) return "${this / 60} м. ${this % 60} с."
    return "${this / 60 / 60} ч. ${(this / 60) % 60} м. ${this % 60} с."
}



/**
 * Mutates the receiver's font, text and wrapping settings, so it should be a throwaway helper
 * node. The width measured at the font's own size is scaled linearly by size/12, so the default of
 * 12 returns it unchanged.
 */
fun Text.computeTextWidth(font: Font, text: String, size: Int = 12): Double {
    this.font = font
    this.text = text
    wrappingWidth = 0.0
    lineSpacing = 0.0
    wrappingWidth = Math.ceil(Math.min(prefWidth(-1.0), wrappingWidth)).toInt().toDouble()
    return Math.ceil(layoutBounds.width * (size / 12.0))
}


/**
 * Greedy wrap: each word is tested against the current last line plus that word, and it starts a
 * new line when the measured width exceeds `width`. A single word wider than `width` still gets a
 * line of its own. Consecutive spaces yield empty words that add extra spaces.
 */
fun Font.wrapString(str: String, width: Int): List<String> {
    if (str.isEmpty()) return singleLine
    val helper = Text()
    val data = StringBuilder()
    for (word in str.split(" ".toRegex()).dropLastWhile { it.isEmpty() }) {
        val lastSep = data.lastIndexOf(System.lineSeparator())
        val tmp = if (lastSep != -1) data.substring(lastSep) + word else data.toString() + word
        if (helper.computeTextWidth(this, tmp) > width) {
            data.append(System.lineSeparator()).append(word).append(" ")
        } else {
            data.append(word).append(" ")
        }
    }
    // Strips the trailing space and any leading separator left when the very first word alone was
    // too wide.
    val trimmed = data.toString().trim { it <= ' ' }
    return trimmed.split(System.lineSeparator())
}

/**
 * The response must be a JSON object; any other top-level value fails the cast, and a null mapping
 * result becomes a `NullPointerException`.
 */
private inline fun <reified T: Any> makeRequestJson(request: String, forceHttp: Boolean = false): T {
    val str = HttpHelper.makeRequestString(request, forceHttp).also {
        if (debug) println(it)
    }
    val klaxon = Klaxon()
    val map = klaxon.parser(T::class).parse(StringReader(str)) as JsonObject
    val result = klaxon.fromJsonObject(map, T::class.java, T::class) as T?
    return result ?: throw NullPointerException()
}

private inline fun <reified T: Any> makeRequestJsonArray(request: String, forceHttp: Boolean = false): List<T> {
    val str = HttpHelper.makeRequestString(request, forceHttp)
    val klaxon = Klaxon()
    // Object elements are mapped field by field, null elements abort the whole list, and bare
    // values go through Klaxon's converter for T.
    val array = klaxon.parser(T::class).parse(StringReader(str)) as JsonArray<*>
    return array.map {
        when(it) {
            is JsonObject -> klaxon.fromJsonObject(it, T::class.java, T::class) as T? ?: throw KlaxonException("Couldn't convert $it")
            null -> throw KlaxonException("Couldn't convert $it")
            else -> (klaxon.findConverterFromClass(T::class.java, null)).fromJson(JsonValue(it, null, null, klaxon)) as T
        }
    }
}


// File

fun File.renameOrThrow(newName: File) {
    if (!renameTo(newName)) throw IOException("Can not move $this to $newName")
}

/**
 * The callback writes into "<name>.new" through a buffered stream closed afterwards; if it throws,
 * the target is left untouched. The existing file is then moved to "<name>.old" (or the old copy
 * discarded), the target deleted and the new file renamed into place. Between the delete and the
 * rename, only the ".old" copy holds the data, which is what `safeRead` falls back to.
 */
inline fun File.safeWrite(preserveOldFile: Boolean = true, callback: (OutputStream) -> Unit) {
    val tempFile = File(parentFile, "$name.new")
    tempFile.deleteDirectoryWithRetries()
    val oldFile = File(parentFile, "$name.old")
    FileOutputStream(tempFile).use { fileStream ->
        BufferedOutputStream(fileStream, 8192).use { callback(it) }
    }
    if (preserveOldFile) {
        if (exists()) {
            oldFile.deleteDirectoryWithRetries()
            renameOrThrow(oldFile)
        }
    } else {
        oldFile.deleteDirectoryWithRetries()
    }
    deleteDirectoryWithRetries()
    tempFile.renameOrThrow(this)
}

/**
 * Falls back to "<name>.old" when the main file is absent, covering an interrupted `safeWrite`;
 * throws `FileNotFoundException` if neither exists.
 */
inline fun File.safeRead(callback: (FileInputStream) -> Unit) {
    val oldFile = File(parentFile, "$name.old")
    val file = if (exists()) this
    else {
        if (!oldFile.exists()) throw FileNotFoundException(name)
        oldFile
    }
    FileInputStream(file).use { stream ->
        callback(stream)
    }
}

// Threads

fun launcherThread(
        start: Boolean = true,
        isDaemon: Boolean = false,
        contextClassLoader: ClassLoader? = null,
        name: String? = null,
        priority: Int = -1,
        block: () -> Unit
): Thread {
    // Running out of memory disables every open window, shows an error dialog and shuts the
    // launcher down. Other exceptions are only printed and end the thread, while errors other than
    // `OutOfMemoryError` propagate uncaught.
    return thread(start, isDaemon, contextClassLoader, name, priority) {
        try {
            block()
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
            Window.getWindows().forEach { window ->
                window.scene.root.isDisable = true
            }
            ClientCore.showErrorDialog(
                    "Launcher is now in an unrecoverable state\nPlease contact the administration", e)
            Main.shutdown()
        } catch (e: Exception) {
            println("Error in ${Thread.currentThread()}")
            e.printStackTrace()
        }
    }
}
