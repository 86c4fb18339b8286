package ru.ralnerix.launcher.client.misc

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong
import ru.ralnerix.launcher.common.data.FunnelStage
import ru.ralnerix.launcher.common.util.encoded

/**
 * Gathers the launcher's metrics (timings, transferred bytes, corrupted files, network data) and
 * sends them to the backend with each funnel step the launcher reaches.
 */
object MetricsManager {
    private val uploaded = AtomicLong()
    private val downloaded = AtomicLong()
    private val corruptedFiles = ConcurrentLinkedQueue<String>()
    private val timings = ConcurrentHashMap<String, Long>()
    @Volatile private var ipData = ""

    fun <T> profile(name: String, block: () -> T): T {
        val start = System.currentTimeMillis()
        try {
            return block()
        } finally {
            // This runs in finally, so a block that throws still gets its time. A repeated name
            // overwrites the earlier timing.
            timings[name] = System.currentTimeMillis() - start
        }
    }

    fun increaseUploaded(bytes: Long) {
        uploaded.addAndGet(bytes)
    }

    fun increaseDownloaded(bytes: Long) {
        downloaded.addAndGet(bytes)
    }

    fun reportCorruptedFile(path: String) {
        corruptedFiles.add(path)
    }

    fun uploadIpData(isp: String?, region: String?, mobile: Boolean?) {
        // A null mobile is sent as the text "null", while a missing isp or region is sent as an
        // empty string.
        ipData = "&isp=${(isp ?: "").encoded}&region=${(region ?: "").encoded}&mobile=$mobile"
    }

    /**
     * Sends the step with what has been gathered so far, off the calling thread.
     */
    fun reachStage(stage: FunnelStage) {
        // Nothing here is ever reset, so each stage reports totals since start rather than changes
        // since the last stage.
        val request = "/metrics?id=${RegistryManager.id.encoded}&stage=$stage" +
                "&uploaded=${uploaded.get()}&downloaded=${downloaded.get()}" +
                "&corrupted=${corruptedFiles.joinToString(",").encoded}" +
                "&timings=${timings.entries.joinToString(",") { "${it.key}:${it.value}" }.encoded}" + ipData
        // The request is built before the thread starts, so it carries the numbers at the time of
        // the call. A daemon thread does not keep the process alive at exit.
        launcherThread(isDaemon = true) { HttpHelper.makeRequestString(request) }
    }
}
