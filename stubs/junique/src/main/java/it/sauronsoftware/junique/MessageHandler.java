/*
 * Stand-in for the JUnique library's MessageHandler (not served by any registry): the lock
 * holder's callback for messages sent with JUnique.sendMessage.
 */
package it.sauronsoftware.junique;

public interface MessageHandler {

    /** Answers a message sent to the lock holder; the answer goes back to the sender. */
    String handle(String message);
}
