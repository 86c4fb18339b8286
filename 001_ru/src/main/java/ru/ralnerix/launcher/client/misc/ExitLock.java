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
	 * Waits on the exiting Boolean object while holding this monitor, so a blocked caller keeps
	 * the ExitLock monitor.
	 */
	private synchronized void checkExiting() throws InterruptedException {
		if (exiting) {
			synchronized (exiting) {
				exiting.wait();
			}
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
		// Checked before incrementing, so work that started before exit() is still counted and
		// awaited.
		checkExiting();
		workers.incrementAndGet();
		try {
			return worker.call();
		} finally {
			dec();
		}
	}

	public void exit() throws InterruptedException {
		synchronized (this) {
			// Waits only once. A worker starting after the notify can still be running when
			// exiting is set.
			if (workers.get() > 0) wait();
		}
		synchronized (this) {
			exiting = true;
		}
	}


}
