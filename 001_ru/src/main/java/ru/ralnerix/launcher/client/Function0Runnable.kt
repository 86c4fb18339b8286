/*
 * Adapts a no-argument Kotlin function into a Java Runnable.
 */
package ru.ralnerix.launcher.client

internal class Function0Runnable(private val function: () -> Unit) : Runnable {
    override fun run() {
        function()
    }

}
