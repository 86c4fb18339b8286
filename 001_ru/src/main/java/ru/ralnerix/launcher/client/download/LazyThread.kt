package ru.ralnerix.launcher.client.download

/**
 * A daemon thread that starts itself on construction. It runs block, then sleeps until wakeUp() or
 * stop.
 */
class LazyThread(name: String, private val block: () -> Unit) : Thread(name) {

    @Volatile
    var stopped = false
        set(value) {
            // The flag is stored before the interrupt, so the woken thread sees it.
            field = value
            wakeUp()
        }

    init {
        isDaemon = true
        start()
    }

    fun wakeUp() {
        interrupt()
    }

    override fun run() {
        while (!stopped) {
            try {
                // Exceptions from block are logged so the loop survives them.
                block()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            hibernate()
        }
    }

    private fun hibernate() {
        try {
            // Sleeps until interrupted. An interrupt that arrives while block is running is picked
            // up here and wakes the thread at once.
            while (true) Thread.sleep(Long.MAX_VALUE)
        } catch (e: InterruptedException) {
            // woken up by wakeUp()
        }
    }

}
