/*
 * Lists the named outcome codes for sign-in and related account checks. Only the constants are
 * defined here, and their ordinals follow the order in which they are declared.
 */
package bootstrap.launcher.common.data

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
    POW_BCRYPT,
}
