/*
 * Loads the server list for the current login and token and keeps it in memory, keyed by server
 * id. The first fetch, or the first after wipe, downloads full entries; later fetches request the
 * short form and only update counters and launch details of servers already held. A rejected
 * response schedules a new authorisation on the JavaFX thread and then throws. Any failure returns
 * the held map if there is one, so callers see stale data rather than an error.
 */
package ru.ralnerix.launcher.client.controller.main

import com.beust.klaxon.Klaxon
import java.net.URLEncoder
import javafx.application.Platform
import ru.ralnerix.launcher.client.Main
import ru.ralnerix.launcher.client.controller.managment.VolatileSharedDatum
import ru.ralnerix.launcher.client.misc.HttpHelper
import ru.ralnerix.launcher.client.misc.inHttpsFallback
import ru.ralnerix.launcher.common.data.ClientMetaEntry
import ru.ralnerix.launcher.common.data.ClientServerEntry
import ru.ralnerix.launcher.common.data.TokenedResponse
import ru.ralnerix.launcher.common.util.debug

class ServersListDatum : VolatileSharedDatum<Map<String, ClientServerEntry>>() {

    private var data: MutableMap<String, ClientServerEntry>? = null

    override fun persistent() = false

    /**
     * Clears the cache so the next fetch downloads full entries again.
     */
    fun wipe() {
        data = null
    }

    override fun fetch(): Map<String, ClientServerEntry> {
        try {
            // Local copy lets the null check smart-cast a mutable property.
            val localData = data
            if (localData == null) {
                val response = inHttpsFallback { api ->
                    HttpHelper.makeRequestString("/listServers?token=${URLEncoder.encode(MainController.TOKEN_DATUM.value,
                            "UTF-8")}&login=${URLEncoder.encode(MainController.LOGIN_DATUM.value, "UTF-8")}", api).also {
                        if (debug) println(it)
                    }.let { Klaxon().parse<TokenedResponse>(it)!! }
                }
                if (!response.success) {
                    // The flag is set before the auth request is queued, so the dialog is already
                    // affected by it.
                    if (response.preventRelog) Main.preventRelog = true
                    Platform.runLater { MainController.requestAuth(false) }
                    throw IllegalStateException("Bad token")
                }
                if (!response.success) throw IllegalStateException("Not succeed response")

                // Entries are keyed by id; if two share an id, toMap keeps the later one.
                data = response.data!!.let { Klaxon().parseArray<ClientServerEntry>(it)!! }.map { it.id to it }.toMap().toMutableMap()
            } else {
                // Only refreshes version, run command and online counters of already known servers
                val response = inHttpsFallback { api ->
                    HttpHelper.makeRequestString("/listServers?full=false&token=${URLEncoder.encode(MainController.TOKEN_DATUM.value,
                            "UTF-8")}&login=${URLEncoder.encode(MainController.LOGIN_DATUM.value, "UTF-8")}", api).also { if (debug) println(it) }.let { Klaxon().parse<TokenedResponse>(it)!! }
                }
                if (!response.success) {
                    if (response.preventRelog) Main.preventRelog = true
                    Platform.runLater { MainController.requestAuth(false) }
                    throw IllegalStateException("Bad token")
                }
                if (!response.success) throw IllegalStateException("Not succeed response")

                for ((id, version, runCommand, onlineCurrent, onlineMax) in response.data!!.let { Klaxon().parseArray<ClientMetaEntry>(it)!! }) {
                    (data!![id] ?: continue).also {
                        // Display fields come from the held entry; version, run command and online
                        // counts come from the response.
                        data!![id] = ClientServerEntry(
                                it.id, it.caption, it.pingTarget, it.exclusions, runCommand, it.background, it.icon, it.desc, it.totalSize, it.info, version, onlineMax, onlineCurrent)
                    }
                }
            }
            return data ?: fetch()
        } catch (e: Exception) {
            // This also covers the bad-token throw, whose auth request is still queued.
            return data ?: throw e
        }
    }

}
