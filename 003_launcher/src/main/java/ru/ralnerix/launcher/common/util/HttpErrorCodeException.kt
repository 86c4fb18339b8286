/*
 * An IOException holding a failed request and its status code.
 */
package ru.ralnerix.launcher.common.util

import java.io.IOException

data class HttpErrorCodeException(
    val request: String,
    val code: Int
) : IOException(request)
