/*
 * Four verification choices; NONE comes first, so its ordinal is zero.
 */
package ru.ralnerix.launcher.common.data

enum class VerifyMethod {
    NONE,
    EMAIL,
    GOOGLE,
    PWNED
}
