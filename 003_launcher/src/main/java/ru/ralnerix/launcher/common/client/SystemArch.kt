/*
 * Pairs each architecture constant with its caption, win64 or win32.
 */
package ru.ralnerix.launcher.common.client

enum class SystemArch(val caption: String) {
    X64("win64"),
    X86("win32")
}
