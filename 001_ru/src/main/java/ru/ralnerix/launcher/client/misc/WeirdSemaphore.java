/*
 * Counts outstanding work under one monitor: inc raises the count, and dec lowers it without going
 * below zero, waking all waiters when it reaches zero. weirdWait waits once, for at most timeout
 * milliseconds, and only while the count is positive, so it can return before the count reaches
 * zero.
 */
package ru.ralnerix.launcher.client.misc;

import java.util.concurrent.atomic.AtomicInteger;

public class WeirdSemaphore {

    private AtomicInteger counter = new AtomicInteger();

    public synchronized void inc() {
        counter.incrementAndGet();
    }

    public synchronized void dec() {
        if (counter.getAcquire() <= 0) return;
        if (counter.decrementAndGet() <= 0) notifyAll();
    }

    public synchronized void weirdWait(long timeout) throws InterruptedException {
        if (counter.get() > 0) wait(timeout);
    }

}
