/*
 * Shared datum whose subclasses supply fetch(); persistent() defaults to true.
 */
package ru.ralnerix.launcher.client.controller.managment;

public abstract class VolatileSharedDatum<T> extends SharedDatum<T> {

    protected abstract T fetch();

    protected boolean persistent() {
        return true;
    }
}
