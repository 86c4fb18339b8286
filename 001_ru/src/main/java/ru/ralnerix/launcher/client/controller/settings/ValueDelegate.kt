/*
 * A mutable value that a setting entry shares with its view controller.
 */
package ru.ralnerix.launcher.client.controller.settings

interface ValueDelegate<T> {
    var value: T
}
