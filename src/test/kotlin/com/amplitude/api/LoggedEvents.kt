package com.amplitude.api

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * What the app sent to Amplitude, read from the events Amplitude keeps to upload (no server here).
 * In Amplitude's package to reach its log thread and store.
 */
object LoggedEvents {
    private val client get() = Amplitude.getInstance()

    private fun settle() {
        val done = CountDownLatch(1)
        client.runOnLogThread { done.countDown() }
        done.await(5, TimeUnit.SECONDS)
    }

    /** Each stored event: its type and its properties. */
    fun events(): List<Pair<String, Map<String, Any?>>> {
        settle()
        return client.dbHelper.getEvents(-1, -1).map { e ->
            val props = e.optJSONObject("event_properties")
            e.getString("event_type") to (props?.keys()?.asSequence()?.associateWith { props.opt(it) } ?: emptyMap())
        }
    }

    fun types(): List<String> = events().map { it.first }

    /** The user properties sent by identify calls. */
    fun identified(): List<String> {
        settle()
        return client.dbHelper.getIdentifys(-1, -1).map { it.optJSONObject("user_properties").toString() }
    }

    fun clear() {
        settle()
        client.dbHelper.removeEvents(Long.MAX_VALUE)
        client.dbHelper.removeIdentifys(Long.MAX_VALUE)
    }
}
