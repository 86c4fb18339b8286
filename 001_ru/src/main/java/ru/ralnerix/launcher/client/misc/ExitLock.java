package ru.ralnerix.launcher.client.misc;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Lets callers run work concurrently while exit() waits for the running workers to drain, and
 * makes later work() calls block once exiting is set.
 */
public class ExitLock {

	private final AtomicInteger workers = new AtomicInteger();
	private Boolean exiting = false;

	/**
	 * Waits on this monitor, which wait() lets go of, so running workers can still finish.
	 */
	private synchronized void checkExiting() throws InterruptedException {
		while (exiting) {
			wait();
		}
	}


	/**
	 * Wakes exit() when the count reaches zero. If it went negative, the update adds back the
	 * shortfall: -1 becomes 0.
	 */
	private void dec() {
		int value = workers.decrementAndGet();
		if (value <= 0) {
			synchronized (this) {
				notifyAll();
			}
			if (value < 0) workers.updateAndGet(a -> a - value);
		}
	}

	public <T> T work(Callable<T> worker) throws Exception {
		// Checked and counted under the monitor, so exit() either awaits this work or blocks it.
		synchronized (this) {
			checkExiting();
			workers.incrementAndGet();
		}
		try {
			return worker.call();
		} finally {
			dec();
		}
	}

	public void exit() throws InterruptedException {
		synchronized (this) {
			// Waits until no worker runs; exiting is set before any other can start.
			while (workers.get() > 0) wait();
			exiting = true;
		}
	}


}
