/*
 * Checks the login flow through the launcher's own login windows against the test backend. Covered
 * cases are plain logins, the two code prompts, mail confirmation and the address change warning,
 * an outdated launcher, error answers, auto-login, the server list datum and the plural form of
 * online counts. The login name that is submitted picks which answer the backend gives. Most tests
 * note MainController.instance before submitting and pass it to awaitMain, so only a new main
 * window counts as a successful login. Each test starts from the state TestLauncher.start leaves.
 */
package ru.ralnerix.launcher.client

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import javafx.scene.control.Label
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import ru.ralnerix.launcher.client.TestLauncher.awaitMain
import ru.ralnerix.launcher.client.TestLauncher.awaitWindow
import ru.ralnerix.launcher.client.TestLauncher.button
import ru.ralnerix.launcher.client.TestLauncher.fire
import ru.ralnerix.launcher.client.TestLauncher.fx
import ru.ralnerix.launcher.client.TestLauncher.submitLogin
import ru.ralnerix.launcher.client.TestLauncher.texts
import ru.ralnerix.launcher.client.TestLauncher.type
import ru.ralnerix.launcher.client.TestLauncher.waitFor
import ru.ralnerix.launcher.client.controller.main.MainController
import ru.ralnerix.launcher.client.controller.main.ServersListDatum
import ru.ralnerix.launcher.client.misc.LangManager

class LoginTest {

    @BeforeEach
    fun start() = TestLauncher.start()

    @Test
    fun `a login reaches the main window with the servers, and keeps its token out of the log`() {
        // The console is swapped for a buffer only during the login; finally restores it even if
        // the login throws, so later output is not swallowed.
        val out = System.out
        val log = ByteArrayOutputStream()
        System.setOut(PrintStream(log, true))
        val main = try {
            TestLauncher.login("player")
        } finally {
            System.setOut(out)
        }
        assertTrue("Successfully authorized" in log.toString())
        // The token must not appear anywhere in the captured output; the whole log is the failure
        // message.
        assertFalse(MainController.TOKEN_DATUM.value in log.toString(), log.toString())
        // The list keeps the backend's order: alpha, then beta.
        assertEquals(listOf("alpha", "beta"), main.servers.map { it.id })
        val texts = fx { main.root.texts() }
        // 21 takes the singular form, as the plural test at the end checks in more detail.
        assertTrue("21 игрок онлайн" in texts, texts.toString())
        // At least one server is shown with the offline text rather than a count.
        assertTrue(LangManager["main.server_offline"] in texts, texts.toString())
        // The caption label shows Alpha, the caption the server list holds for alpha.
        assertEquals("Alpha", fx { (main.root.lookup("#caption") as Label).text })
    }

    @Test
    fun `the app code finishes a login that asks for it`() {
        val before = MainController.instance
        submitLogin("google")
        val window = awaitWindow("#codeField")
        fx {
            // A wrong code must leave the same window open with an error, so the right code can be
            // entered again in it.
            window.type("#codeField", "000000")
            window.fire("#enterButton")
        }
        waitFor("the wrong code") { (window.lookup("#errorFirst") as Label).text == LangManager["auth.error.wrong_code"] }
        fx {
            window.type("#codeField", "123456")
            window.fire("#enterButton")
        }
        awaitMain(before)
    }

    @Test
    fun `the mail code finishes a login that asks for it`() {
        val before = MainController.instance
        submitLogin("mail")
        val window = awaitWindow("#codeField")
        fx {
            // This prompt takes a nine-digit code.
            window.type("#codeField", "123456789")
            window.fire("#enterButton")
        }
        awaitMain(before)
    }

    @Test
    fun `the mail confirmation asks for the address and its code`() {
        val before = MainController.instance
        submitLogin("confirm")
        val window = awaitWindow("#questionPane")
        // The info label shows the account's current address in its masked form.
        assertTrue(fx { (window.lookup("#info") as Label).text }.contains("c***m@example.com"))
        // A new address that another account holds is refused
        fx { window.button(LangManager["auth.mail_confirmation.reconfirmation.no"]).fire() }
        fx {
            window.type("#mailField", "changed@example.com")
            (window.lookup("#mailPane") as javafx.scene.Parent).lookup(".button").let { (it as javafx.scene.control.Button).fire() }
        }
        waitFor("the taken address") { (window.lookup("#errorFirst") as Label).text == LangManager["auth.error.email_exists"] }
        fx {
            // A different address is accepted, and the code pane then becomes visible in the same
            // window.
            window.type("#mailField", "mine@example.com")
            (window.lookup("#mailPane") as javafx.scene.Parent).lookup(".button").let { (it as javafx.scene.control.Button).fire() }
        }
        waitFor("the code field") { window.lookup("#codePane").isVisible }
        fx {
            window.type("#codeField", "123456")
            (window.lookup("#codePane") as javafx.scene.Parent).lookup(".button").let { (it as javafx.scene.control.Button).fire() }
        }
        awaitMain(before)
    }

    @Test
    fun `the address change warning comes back usable when its request fails`() {
        submitLogin("change")
        val window = awaitWindow("#changeButton")
        // The backend stops only after the window is up, so just the change request fails; finally
        // starts it again for later tests.
        TestLauncher.backend.stop()
        try {
            fx { window.fire("#changeButton") }
            waitFor("the no-internet error") { (window.lookup("#errorFirst") as Label).text == LangManager["auth.error.no_internet"] }
            // After the failure, the window must be enabled again and the busy bar hidden.
            assertTrue(fx { !window.isDisable && !window.lookup("#rollingBar").isVisible })
        } finally {
            TestLauncher.backend.start()
        }
    }

    @Test
    fun `an outdated launcher is sent to the download page`() {
        val before = MainController.instance
        submitLogin("old")
        awaitWindow("#downloadButton")
        // An unchanged instance shows that no new main window was opened.
        assertEquals(before, MainController.instance)
    }

    @Test
    fun `the answers that stop a login show their errors`() {
        val window = submitLogin("player", "wrong")
        waitFor("the credentials error") { (window.lookup("#errorFirst") as Label).text == LangManager["auth.error.wrong_credentials"] }
        fx {
            window.type("#loginField", "banned")
            window.type("#passwordField", "secret")
            window.fire("#enterButton")
        }
        // The ban error is a literal string with the time left, not a LangManager key.
        waitFor("the ban") { (window.lookup("#errorFirst") as Label).text == "Повторите попытку через: 1 ч. 2 м. 5 с." }
        fx {
            // Only the login is cleared; the password is still filled in when the empty login
            // error is expected.
            window.type("#loginField", "")
            window.fire("#enterButton")
        }
        waitFor("the empty login") { (window.lookup("#errorFirst") as Label).text == LangManager["auth.error.empty_login"] }
    }

    @Test
    fun `a saved session logs in by itself when auto-login is on`() {
        submitLogin("player", autoLogin = true)
        val first = awaitMain(MainController.instance)
        // Passing false reopens the login window without dropping the saved session.
        fx { MainController.requestAuth(false) }
        // The login window opened again and logs in with the saved session, without a password
        awaitMain(first)
        // Passing true is the logout that forgets the session.
        fx { MainController.requestAuth(true) }
        val window = awaitWindow("#loginField")
        // The pause gives any automatic login time to happen, so the null check below shows that
        // none did.
        Thread.sleep(1000)
        assertNull(MainController.instance, "a logout forgets the session")
        assertEquals("player", fx { (window.lookup("#loginField") as javafx.scene.control.TextField).text })
    }

    @Test
    fun `a login through the app code with auto-login on logs in by itself at the next start`() {
        submitLogin("google", autoLogin = true)
        val window = awaitWindow("#codeField")
        fx {
            window.type("#codeField", "123456")
            window.fire("#enterButton")
        }
        val first = awaitMain(MainController.instance)
        // A fresh stage opened the way the launcher starts must reach a new main window with no
        // input, and LOGIN_DATUM keeps the login name.
        fx { Main.openInitialAuth(javafx.stage.Stage()) }
        awaitMain(first)
        assertEquals("google", MainController.LOGIN_DATUM.value)
    }

    @Test
    fun `the server list is fetched in full, refreshed, and a rejected token asks for a new login`() {
        TestLauncher.login("player")
        // A new datum fetches with the token of the login above.
        val datum = ServersListDatum()
        val token = MainController.TOKEN_DATUM.value
        // A refresh keeps the full entries and takes the counters from the partial answer
        assertEquals("Alpha", datum.value.getValue("alpha").caption)
        assertEquals(21, datum.value.getValue("alpha").onlineCurrent)
        try {
            // A rejected refresh keeps the stale list but asks for a login
            MainController.TOKEN_DATUM.value = "bad"
            assertEquals("Alpha", datum.value.getValue("alpha").caption)
            awaitWindow("#loginField")
            // Without a list to fall back on, the rejection fails the fetch
            datum.wipe()
            // Once the list is wiped, the rejected fetch has nothing to return, so reading value
            // throws.
            assertThrows(IllegalStateException::class.java) { datum.value }
        } finally {
            // The real token is put back even when an assertion fails, so later reads of it still
            // work.
            MainController.TOKEN_DATUM.value = token
        }
    }

    @Test
    fun `online counts are written with the plural the number takes`() {
        // Numbers ending in 1, except those ending in 11, take the first form. Numbers ending in 2
        // to 4, except 12 to 14, take the second. All others take the third, 0 and 11 to 14
        // included, which is why 111 differs from 101.
        val forms = listOf(1, 21, 101, 2, 24, 5, 11, 12, 14, 111, 0).map { LangManager.formatOnlinePlayers(it) }
        assertEquals(listOf("1 игрок", "21 игрок", "101 игрок", "2 игрока", "24 игрока", "5 игроков", "11 игроков",
            "12 игроков", "14 игроков", "111 игроков", "0 игроков"), forms)
    }
}
