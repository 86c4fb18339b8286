/*
 * Pause and stop flags for clients whose download loop polls them itself: pause, resume and stop
 * only set volatile flags, and the worker calls waitOrExit between steps.
 */
package ru.ralnerix.launcher.client.download

abstract class SpinClient protected constructor(
    info: DownloadingClientInfo,
    paused: Boolean = false,
    stopped: Boolean = false
) : DownloadingClient(info) {
    @Volatile
    var paused: Boolean = paused
        private set
    @Volatile
    var stopped: Boolean = stopped
        private set

    override fun pause() {
        paused = true
    }

    override fun resume() {
        paused = false
    }

    override fun stop() {
        stopped = true
    }

    /**
     * Sleeps in 100 ms steps while paused, returns false once stopped and true otherwise.
     */
    fun waitOrExit(): Boolean {
        if (paused || stopped) {
            while (paused || stopped) {
                if (stopped) return false
                Thread.sleep(100)
            }
        }

        return true
    }


}
