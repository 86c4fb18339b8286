/*
 * Stand-in for the game's backend server: the accounts of a JSON file and what each asks for
 * after its password, the logins' tokens and sessions, and the user agreement.
 */
package backend

import com.beust.klaxon.Klaxon
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import ru.ralnerix.launcher.common.data.AuthResult
import ru.ralnerix.launcher.common.data.AuthResultType
import ru.ralnerix.launcher.common.data.TokenedResponse
import ru.ralnerix.launcher.common.util.hexo
import ru.ralnerix.launcher.common.util.md5

/**
 * An account; factor is what it asks for after the password: none, google (an app code), mail
 * (a mail code), mail_confirmation, mail_change (a pending change of its address), banned or
 * outdated (the launcher must be updated).
 */
class Account(
    val login: String,
    val password: String,
    val factor: String = "none",
    val code: String = "",
    val mail: String = "",
    val newMail: String = "",
    val days: Int = 0,
    val seconds: Int = 0,
    val license: Boolean = true
)

class Accounts(file: File) {
    private val accounts = Klaxon().parseArray<Account>(file)!!.associateBy { it.login }
    private val tokens = ConcurrentHashMap<String, String>()
    private val sessions = ConcurrentHashMap<String, String>()
    private val codeSent = ConcurrentHashMap<String, Long>()
    private val mails = ConcurrentHashMap<String, String>()

    /**
     * The logins whose user agreement has been accepted here.
     */
    val licenseAccepted: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private fun json(result: AuthResult) = Answer(Klaxon().toJsonString(result))

    private fun ok(account: Account): Answer {
        val token = UUID.randomUUID().toString()
        val session = UUID.randomUUID().toString()
        tokens[account.login] = token
        sessions[account.login] = session
        val change = account.factor == "mail_change"
        return json(AuthResult(AuthResultType.OK, account.login, session, token,
            licenseAccepted = account.license || account.login in licenseAccepted,
            mailAbbreviation = account.mail.takeIf { change },
            newEmail = account.newMail.takeIf { change },
            newEmailHash = account.newMail.md5.hexo.takeIf { change },
            untilChangingFinish = account.days.takeIf { change }))
    }

    private fun result(type: AuthResultType, account: Account? = null) =
        json(AuthResult(type, account?.login, mailAbbreviation = account?.mail?.takeIf { it.isNotEmpty() }))

    fun auth(query: Map<String, String>): Answer {
        val account = accounts[query["login"]] ?: return result(AuthResultType.WRONG_CREDENTIALS)
        val confirmation = query["mail_confirmation"]
        return when {
            query.containsKey("password") -> when {
                query["password"] != account.password -> result(AuthResultType.WRONG_CREDENTIALS)
                account.factor == "google" -> result(AuthResultType.GOOGLE_AUTH, account)
                account.factor == "mail" -> result(AuthResultType.MAIL_AUTH, account)
                account.factor == "mail_confirmation" -> result(AuthResultType.EMAIL_CONFIRMATION, account)
                account.factor == "banned" -> json(AuthResult(AuthResultType.BANNED, timeLeft = account.seconds))
                account.factor == "outdated" -> result(AuthResultType.FORCE_UPDATE)
                else -> ok(account)
            }
            query.containsKey("session") ->
                if (sessions[account.login] == query["session"]) ok(account) else result(AuthResultType.WRONG_CREDENTIALS)
            query.containsKey("secret") ->
                if (query["secret"] == account.code) ok(account) else result(AuthResultType.INVALID_GOOGLE_SECRET)
            query["regenerate"] == "true" -> sendCode(account)
            query.containsKey("code") && confirmation == null ->
                if (query["code"] == account.code) ok(account) else result(AuthResultType.WRONG_CODE)
            query["state"] == "true" ->
                if (tokens[account.login] == query["token"]) result(AuthResultType.EMAIL_CONFIRMATION, account)
                else result(AuthResultType.WRONG_CREDENTIALS)
            confirmation == "send" -> sendCode(account)
            confirmation == "change" -> {
                val mail = query.getValue("mail")
                if (accounts.values.any { it.mail == mail || it.newMail == mail }) result(AuthResultType.EMAIL_EXISTS)
                else sendCode(account).also { mails[account.login] = mail }
            }
            confirmation == "code" ->
                if (query["code"] == account.code) ok(account) else result(AuthResultType.WRONG_CODE)
            else -> result(AuthResultType.GENERIC_ERROR)
        }
    }

    /**
     * A new code may be sent once in 30 seconds.
     */
    private fun sendCode(account: Account): Answer {
        val now = System.currentTimeMillis()
        val last = codeSent[account.login]
        if (last != null && now - last < 30_000) return result(AuthResultType.TOO_OFTEN_CODE_REGENERATION)
        codeSent[account.login] = now
        return result(AuthResultType.CODE_REGENERATED)
    }

    fun validToken(query: Map<String, String>) = query["token"] != null && tokens[query["login"]] == query["token"]

    fun listServers(query: Map<String, String>, clients: Clients): Answer {
        if (!validToken(query)) return Answer(Klaxon().toJsonString(TokenedResponse(false)))
        val data = if (query["full"] == "false") clients.metaEntries() else clients.serverEntries()
        return Answer(Klaxon().toJsonString(TokenedResponse(true, data)))
    }

    fun license(query: Map<String, String>): Answer {
        if (!validToken(query)) return Answer(Klaxon().toJsonString(TokenedResponse(false)))
        licenseAccepted.add(query.getValue("login"))
        return Answer(Klaxon().toJsonString(TokenedResponse(true)))
    }
}
