package ru.ralnerix.launcher.client.controller.managment

import java.util.concurrent.ConcurrentHashMap

/**
 * The values of the shared datums. A volatile datum is fetched when read, and its value is kept
 * for later reads only while it is persistent.
 */
internal object DatumStorage {
    private val values = ConcurrentHashMap<SharedDatum<*>, Any>()

    @Suppress("UNCHECKED_CAST")
    fun <T> get(datum: SharedDatum<T>): T {
        // A volatile datum is fetched again unless it is persistent and already has a value. The
        // fetched value always replaces the stored one.
        if (datum is VolatileSharedDatum<*> && (!datum.persistent() || !values.containsKey(datum))) {
            return (datum.fetch() as T).also { values[datum] = it as Any }
        }
        return values[datum] as T? ?: throw IllegalStateException("$datum has no value")
    }

    fun <T> set(datum: SharedDatum<T>, value: T) {
        values[datum] = value as Any
    }
}
