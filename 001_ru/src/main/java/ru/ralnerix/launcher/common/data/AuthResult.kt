/*
 * Carries one authentication outcome: a fixed result type plus mutable optional details.
 */
package ru.ralnerix.launcher.common.data

data class AuthResult @JvmOverloads constructor(
		val type: AuthResultType,
		var trueLogin: String? = null,
		var session: String? = null,
		var token: String? = null,
		var timeLeft: Int = -1,
		var mailAbbreviation: String? = null,
		var licenseAccepted: Boolean = false,
		var genericError: String? = null,
		var newEmail: String? = null,
		var newEmailHash: String? = null,
		var untilChangingFinish: Int? = null,
		var secretHash: String? = null
)
