/*
 * Stand-in for the game's backend server: serves the launcher's files from a folder for the
 * bootstrap and the installer. The version changes whenever a file's name, size or content does.
 */
package backend

import java.io.File
import ru.ralnerix.launcher.common.util.hexo
import ru.ralnerix.launcher.common.util.sha1

class LauncherFiles(private val folder: File) {

    private fun files() = folder.walkTopDown()
        .filter { it.isFile && it.name != "version" }
        .map { it.relativeTo(folder).invariantSeparatorsPath to it }
        .sortedBy { it.first }
        .toList()

    private fun list() = files().joinToString("\n") { (name, file) -> "${file.length()} $name ${file.readBytes().sha1.hexo}" }

    fun answer(query: Map<String, String>): Answer {
        val name = query["name"]
        return when {
            query["hash"] == "true" -> Answer(list().toByteArray().sha1.hexo)
            query["list"] == "true" -> Answer(list())
            name != null -> files().firstOrNull { it.first == name }?.let { Answer(bytes = it.second.readBytes()) } ?: Answer("No file $name", 404)
            else -> Answer("Unknown request", 400)
        }
    }
}
