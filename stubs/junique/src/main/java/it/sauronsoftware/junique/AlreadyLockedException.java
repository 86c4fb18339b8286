/*
 * Stand-in for the JUnique library's AlreadyLockedException (not served by any registry): thrown
 * when another process, or this one, already holds the lock of an id.
 */
package it.sauronsoftware.junique;

public class AlreadyLockedException extends Exception {

    public AlreadyLockedException(String id) {
        super("Lock already held: " + id);
    }
}
