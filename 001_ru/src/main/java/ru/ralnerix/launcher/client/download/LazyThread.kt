package ru.ralnerix.launcher.client.download

/**
 * A daemon thread that starts itself on construction. It runs block, then sleeps until wakeUp() or
 * stop.
 */
class LazyThread(name: String, private val block: () -> Unit) : Thread(name) {

    @Volatile
    var stopped = false
        set(value) {
            // Interrupts before the flag is stored. A thread interrupted in between may run block
            // once more before it sees stopped.
            wakeUp()
            field = value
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
