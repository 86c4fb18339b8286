/*
 * Options for one download client. Here forceCheck makes update tasks ignore saved version and map
 * data, and enforce, the only flag without a default, is passed to the file scan.
 */
package ru.ralnerix.launcher.client.download

import java.io.File

class DownloadingClientInfo(
        val root: File,
        val checking: Boolean = false,
        val startClient: Boolean = true,
        val forceCheck: Boolean = false,
        val applyInitial: Boolean = true,
        val silent: Boolean = false,
        val createLink: Boolean = false,
        val rewriteSoftExclusions: Boolean = false,
        val reportNewFiles: Boolean = false,
        val enforce: Boolean
)
