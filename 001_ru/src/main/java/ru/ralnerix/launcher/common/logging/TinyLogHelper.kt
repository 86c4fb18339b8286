/*
 * Routes println calls on standard output and error into tinylog info entries. wrapJava swaps both
 * System streams for TracingPrintStream; its print and write calls are not overridden and still
 * reach the wrapped stream.
 */
package ru.ralnerix.launcher.common.logging

import java.io.PrintStream
import org.tinylog.kotlin.Logger

object TinyLogHelper {

    /**
     * Process-wide change: it affects every later println in the JVM, including output from
     * libraries.
     */
    fun wrapJava() {
        System.setOut(
            TracingPrintStream(System.out)
        )
        System.setErr(
            TracingPrintStream(System.err)
        )
    }

    class TracingPrintStream(original: PrintStream) : PrintStream(original) {


        /**
         * Null becomes an empty message rather than the text null.
         */
        override fun println(x: Any?) {
            logValue(x ?: "")
        }

        override fun println(x: Boolean) {
            logValue(x)
        }

        override fun println(x: Char) {
            logValue(x)
        }

        override fun println(x: CharArray) {
            logText(String(x))
        }

        override fun println(x: Double) {
            logValue(x)
        }

        override fun println(x: Float) {
            logValue(x)
        }

        override fun println(x: Int) {
            logValue(x)
        }

        override fun println(x: Long) {
            logValue(x)
        }

        override fun println(x: String?) {
            logText(x ?: "")
        }

        override fun println() {
            logText("")
        }

        /**
         * Both helpers log at info level, so lines sent to stderr are not marked as errors.
         */
        private fun logValue(message: Any) {
            Logger.info(message)
        }

        private fun logText(message: String) {
            Logger.info(message)
        }
    }
}
