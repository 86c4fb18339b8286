/*
 * Checks how the main window behaves after a login. It covers the user agreement, the offline
 * notice that repeats while the backend is down, the news shown per server, and the offer of a
 * downloaded launcher update. Before each test the backend forgets every accepted agreement, so
 * the "newbie" account is asked again each time. Tests that stop the backend start it again in
 * finally, so a failure does not leave later tests without it.
 */
package ru.ralnerix.launcher.client

import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.layout.VBox
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import ru.ralnerix.launcher.client.TestLauncher.awaitWindow
import ru.ralnerix.launcher.client.TestLauncher.fire
import ru.ralnerix.launcher.client.TestLauncher.fx
import ru.ralnerix.launcher.client.TestLauncher.texts
import ru.ralnerix.launcher.client.TestLauncher.waitFor
import ru.ralnerix.launcher.client.controller.main.MainController
import ru.ralnerix.launcher.client.misc.LangManager

class MainWindowTest {

    @BeforeEach
    fun start() {
        TestLauncher.start()
        // Without this reset, newbie's acceptance from an earlier test would skip the agreement
        // dialog.
        TestLauncher.backend.accounts.licenseAccepted.clear()
    }

    /**
     * Returns the accept button and every check box under the main window, in lookup order; the
     * tests use the first two.
     */
    private fun agreement(main: MainController): Pair<Button, List<CheckBox>> = fx {
        (main.root.lookup("#dialogConfirm") as Button) to main.root.lookupAll(".check-box").map { it as CheckBox }
    }

    @Test
    fun `the user agreement is accepted with both boxes ticked`() {
        val main = TestLauncher.login("newbie")
        val (accept, boxes) = agreement(main)
        assertTrue(fx { accept.isDisabled })
        fx { boxes[0].isSelected = true }
        // One ticked box is not enough; the accept button stays disabled until both are ticked.
        assertTrue(fx { accept.isDisabled })
        fx {
            boxes[1].isSelected = true
            accept.fire()
        }
        waitFor("the acceptance") { "newbie" in TestLauncher.backend.accounts.licenseAccepted }
        // Accepting keeps the same main window open.
        assertEquals(main, MainController.instance)
    }

    @Test
    fun `refusing the user agreement logs out`() {
        val main = TestLauncher.login("newbie")
        fx { main.root.fire("#dialogCancel") }
        awaitWindow("#loginField")
        // A null instance shows that the main window was closed, not just hidden.
        assertEquals(null, MainController.instance)
    }

    @Test
    fun `without the server list the offline notice repeats until the backend answers`() {
        val main = TestLauncher.login()
        TestLauncher.backend.stop()
        try {
            // Wiping the cached list makes loadServers go to the stopped backend, which fails and
            // shows the notice.
            MainController.SERVERS_DATUM.wipe()
            main.loadServers()
            waitFor("the offline notice") { LangManager["main.modal.offline.title"] in main.root.texts() }
            // Confirming the notice retries the load, which fails again while the backend is down,
            // so the notice comes back.
            fx { main.root.fire("#dialogConfirm") }
            waitFor("the notice again") { LangManager["main.modal.offline.title"] in main.root.texts() }
        } finally {
            TestLauncher.backend.start()
        }
        // With the backend running again, confirming retries once more; the notice must go and
        // both servers load.
        fx { main.root.fire("#dialogConfirm") }
        waitFor("the servers") { LangManager["main.modal.offline.title"] !in main.root.texts() && main.servers.size == 2 }
    }

    @Test
    fun `a server's news are shown with it`() {
        val main = TestLauncher.login()
        // Alpha's news includes an item titled "Alpha opens"; beta has none, so selecting beta
        // empties the box.
        waitFor("the news") { (main.root.lookup("#newsBox") as VBox).texts().contains("Alpha opens") }
        fx { main.select(main.servers.first { it.id == "beta" }) }
        waitFor("no news") { (main.root.lookup("#newsBox") as VBox).children.isEmpty() }
    }

    @Test
    fun `a downloaded launcher update is offered in the main window`() {
        val main = TestLauncher.login()
        // The offer shows in the open main window, and cancelling it closes it.
        Main.requestUpdate()
        waitFor("the offer") { LangManager["main.modal.update.title"] in main.root.texts() }
        fx { main.root.fire("#dialogCancel") }
        waitFor("the offer to close") { LangManager["main.modal.update.title"] !in main.root.texts() }
    }
}
