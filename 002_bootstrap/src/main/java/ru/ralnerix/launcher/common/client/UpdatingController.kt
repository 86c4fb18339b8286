/*
 * Declares requestUpdate and a Boolean-returning wakeUp for implementing classes.
 */
package ru.ralnerix.launcher.common.client

interface UpdatingController {

    fun requestUpdate()

    fun wakeUp(): Boolean
}
