/*
 * Stand-in for the signalling service: one hub per process where RtmClient instances meet, keyed
 * by the user id of their config. Everything runs on one hub thread, so state needs no locks and
 * each receiver gets its events in order, off the caller's thread. The scene server replacement
 * publishes its CMD messages through publish, and knows its callers by the tokens they logged in
 * with (userOf).
 */
package io.agora.rtm

import io.agora.rtm.RtmConstants.RtmChannelType
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

object RtmHub {
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "rtm-hub").apply { isDaemon = true } }

    /** Logged-in clients by user id; a later login with the same user id takes the place. */
    internal val clients = HashMap<String, RtmClient>()

    /** The token each user last logged in or renewed with; read off the hub thread too. */
    internal val tokens = ConcurrentHashMap<String, String>()

    internal fun post(task: () -> Unit) = executor.execute(task)

    /** The user who logged in (or renewed) with [token] last, if any. */
    fun userOf(token: String): String? = tokens.entries.firstOrNull { it.value == token }?.key

    /** Delivers [message] to every client subscribed to [channelName], the publisher included. */
    fun publish(channelName: String, publisherId: String, message: String) = post {
        val event = MessageEvent(RtmChannelType.MESSAGE, channelName, publisherId, MessageEvent.Message(message))
        clients.values.filter { channelName in it.channels }.forEach { it.listener?.onMessageEvent(event) }
    }

    /** Delivers [message] to the logged-in client of [userId]; nobody logged in drops it. */
    fun sendToUser(userId: String, publisherId: String, message: String) = post {
        val event = MessageEvent(RtmChannelType.USER, publisherId, publisherId, MessageEvent.Message(message))
        clients[userId]?.listener?.onMessageEvent(event)
    }
}
