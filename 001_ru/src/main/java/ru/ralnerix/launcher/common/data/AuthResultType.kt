/*
 * Lists the outcomes an authentication request can report; an AuthResult's type field holds
 * exactly one of these values.
 */
package ru.ralnerix.launcher.common.data

enum class AuthResultType {
	OK,
	WRONG_CREDENTIALS,
	WRONG_HWID,
	NEW_PLACE,
	BANNED,
	MAIL_AUTH,
	WRONG_CODE,
	TOO_OFTEN_CODE_REGENERATION,
	CODE_REGENERATED,
	GOOGLE_AUTH,
	INVALID_GOOGLE_SECRET,
	PASSWORD_COMPROMISED,
	EMAIL_CONFIRMATION,
	EMAIL_EXISTS,
	NEUTRAL,
	BANNED_BOOTSTRAP,
	NEED_SECRET,
	WRONG_SECRET,
	NICE_SECRET,
	GENERIC_ERROR,
	FORCE_UPDATE,
	POW_BCRYPT
}
