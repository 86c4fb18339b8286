/*
 * Success flag with optional data; @JvmOverloads gives Java callers shorter constructors.
 */
package ru.ralnerix.launcher.common.data

class TokenedResponse @JvmOverloads constructor(
    val success: Boolean,
    val data: String? = null,
    val preventRelog: Boolean = false
)
