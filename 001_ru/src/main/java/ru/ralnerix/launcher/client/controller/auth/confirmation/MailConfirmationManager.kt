package ru.ralnerix.launcher.client.controller.auth.confirmation

import ru.ralnerix.launcher.client.misc.RegistryManager

/**
 * Remembers the hash of the new e-mail address the user agreed to, so its warning is not shown
 * again.
 */
object MailConfirmationManager {
    private const val HASH_KEY = "MAIL_CONFIRMATION_HASH"

    fun getCurrentHashInConfirmation(): String? = RegistryManager.readString(HASH_KEY)

    fun writeConfirmationState(hash: String?) {
        // A null hash deletes the key rather than storing an empty value.
        if (hash == null) RegistryManager.deleteKey(HASH_KEY) else RegistryManager.writeString(HASH_KEY, hash)
    }
}
