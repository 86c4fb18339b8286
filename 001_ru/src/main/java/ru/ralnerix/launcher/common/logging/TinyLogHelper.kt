package ru.ralnerix.launcher.common.logging

import java.io.PrintStream
import org.tinylog.kotlin.Logger

object TinyLogHelper {

    /**
     * Replaces the process-wide stdout and stderr, so println from any code goes through tinylog
     * at info level, stderr included.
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
         * Null becomes an empty line instead of the text "null" that PrintStream would print.
         */
        override fun println(x: Any?) {
            lo(x ?: "")
        }

        override fun println(x: Boolean) {
            lo(x)
        }

        override fun println(x: Char) {
            lo(x)
        }

        override fun println(x: CharArray) {
            lm(String(x))
        }

        override fun println(x: Double) {
            lo(x)
        }

        override fun println(x: Float) {
            lo(x)
        }

        override fun println(x: Int) {
            lo(x)
        }

        override fun println(x: Long) {
            lo(x)
        }

        override fun println(x: String?) {
            lm(x ?: "")
        }

        override fun println() {
            lm("")
        }

        /**
         * Only println overloads are redirected; print, write and printf still reach the wrapped
         * stream directly.
         */
        private fun lo(message: Any) {
            Logger.info(message)
        }

        private fun lm(message: String) {
            Logger.info(message)
        }
    }
}
