package org.tinylog.kotlin

import org.tinylog.Supplier

/**
 * Creates supplier from Kotlin lambda
 *
 * @receiver lambda
 * @return created supplier
 */
fun <T> (() -> T).asSupplier(): Supplier<T> = object : Supplier<T> {
    // The lambda is invoked on every get() call, so the value is never cached between calls.
    override fun get(): T {
        return this@asSupplier()
    }

}

/**
 * Transforms array of lambdas into array of suppliers
 *
 * @receiver array of lambdas
 * @return suppliers array
 */
fun <T> Array<() -> T>.asSuppliers(): Array<Supplier<T>> = map { it.asSupplier() }.toTypedArray()
