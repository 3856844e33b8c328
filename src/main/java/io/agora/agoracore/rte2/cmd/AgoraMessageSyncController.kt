/*
 * Keeps one scene's CMD messages in sequence order and hands each to AgoraCMDDispatch. Channel
 * messages are numbered in the room's sequence, which starts after the join snapshot's
 * room.sequence: the next number is applied at once, a repeated or older number is dropped, and a
 * later number is held while the skipped ones are fetched from the server (AgoraCMDService) and
 * applied in order, the held ones after them. A message without a number (sequence 0) and a peer
 * message are applied as they come. The companion parses peer messages for the engine and builds
 * the AgoraRteMessage of a custom message.
 */
package io.agora.agoracore.rte2.cmd

import com.google.gson.reflect.TypeToken

import io.agora.agoracore.rte2.cmd.bean.AgoraCMDResponseBody
import io.agora.agoracore.rte2.cmd.bean.AgoraSequenceListRes
import io.agora.agoracore.rte2.cmd.bean.AgoraSequenceRes
import io.agora.agoracore.rte2.code.ErrorCodeModule
import io.agora.agoracore.rte2.http.AgoraRteRequestManager
import io.agora.agoracore.rte2.internal.bean.AgoraRteMessage
import io.agora.agoracore.rte2.pub.api.AgoraRteScene
import io.agora.agoracore.rte2.pub.bean.AgoraCustomMessage
import io.agora.agoracore.rte2.utils.AgoraConvert
import io.agora.agoracore.rte2.utils.AgoraDataLayer
import io.agora.agoracore.rte2.utils.AgoraRteUtils
import io.agora.agoracore.rte2.utils.LogX
import io.agora.core.common.http.app.HttpCallback
import io.agora.core.common.http.bean.HttpBaseRes
import io.agora.core.common.utils.GsonUtil

import java.util.TreeMap

class AgoraMessageSyncController(private val scene: AgoraRteScene, listener: AgoraCMDListener) {

    companion object {
        private const val TAG = "AgoraMessageSyncController"

        /**
         * Sequences asked for at a time when the number missed is not known, as after an RTM
         * reconnect. A full page asks for the next one.
         */
        private const val FETCH_COUNT = 100

        /**
         * Returns null for text that is not a CMD.
         */
        private fun parseBody(text: String): AgoraCMDResponseBody<Any>? =
            GsonUtil.parseToObject<AgoraCMDResponseBody<Any>>(
                text, object : TypeToken<AgoraCMDResponseBody<Any>>() {}.type
            )

        /**
         * Calls back with the message when the text is a peer message CMD (101) carrying a custom
         * message; any other peer text is left to the scenes.
         */
        fun parseChannelPeerMessage(userId: String, message: String, callback: (AgoraRteMessage) -> Unit) {
            val body = parseBody(message) ?: return
            if (body.cmd != AgoraCMDId.PeerMsgReceived.value) return
            GsonUtil.parseToObject(GsonUtil.toJson(body.data), AgoraCustomMessage::class.java)?.let {
                callback(getAgoraRteMessage(message, body.ts, userId, it))
            }
        }

        /**
         * The sender is converted under the message's room (none for a peer message) without a
         * store lookup, so it is what the message says.
         */
        fun getAgoraRteMessage(
            text: String,
            ts: Long,
            id: String,
            customMessage: AgoraCustomMessage
        ): AgoraRteMessage {
            val sceneId = customMessage.fromRoom?.roomUuid ?: ""
            val fromUser = AgoraConvert.convertUserInfo(AgoraDataLayer.MainLayer, sceneId, null, customMessage.fromUser)
            return AgoraRteMessage(id, fromUser, customMessage.fromRoom, customMessage.payload, ts, text)
        }
    }

    private val dispatch = AgoraCMDDispatch(scene, listener)

    /**
     * Guards the sequence state below; RTM messages and HTTP replies come on different threads.
     */
    private val lock = Any()

    /**
     * Last channel sequence applied. Null until first needed, then read from the snapshot.
     */
    private var lastSequence: Int? = null

    /**
     * Channel messages that came after a skipped sequence, by sequence, with their channel id.
     */
    private val heldMessages = TreeMap<Int, Pair<String, AgoraCMDResponseBody<Any>>>()

    /**
     * One fetch at a time; a message arriving meanwhile is held or applied as usual.
     */
    private var fetching = false

    /**
     * Set by fetchLostSequence; cleared when a page asked up to the end comes back short.
     */
    private var fetchToEnd = false

    /**
     * Channel id given to fetched messages: that of the last channel message.
     */
    private var channelId: String = scene.sceneId

    private fun current(): Int =
        lastSequence ?: (scene.dataSync.snapshot?.room?.sequence ?: 0).also { lastSequence = it }

    fun receiveChannelMessage(channelId: String, message: String) {
        val body = parseBody(message) ?: return
        synchronized(lock) {
            this.channelId = channelId
            if (body.sequence <= 0) {
                dispatch.dispatchMsg(true, channelId, body)
                return
            }
            accept(channelId, body)
            if (heldMessages.isNotEmpty()) {
                fetchLost(heldMessages.firstKey() - current() - 1, false)
            }
        }
    }

    fun receivePeerMessage(userId: String, message: String) {
        val body = parseBody(message) ?: return
        dispatch.dispatchMsg(false, userId, body)
    }

    /**
     * Fetches whatever came after the last applied sequence, page by page, as after a reconnect.
     */
    fun fetchLostSequence() {
        synchronized(lock) {
            fetchToEnd = true
            fetchLost(FETCH_COUNT, true)
        }
    }

    /**
     * Applies the next sequence and then the held ones that follow it, holds a later one, and
     * drops a repeated or older one.
     */
    private fun accept(id: String, body: AgoraCMDResponseBody<Any>) {
        val next = current() + 1
        when {
            body.sequence < next -> LogX.i(TAG, "drop sequence ${body.sequence}, last applied ${next - 1}")
            body.sequence > next -> heldMessages.putIfAbsent(body.sequence, id to body)
            else -> {
                apply(id, body)
                while (heldMessages.isNotEmpty() && heldMessages.firstKey() <= current() + 1) {
                    val held = heldMessages.pollFirstEntry()!!
                    if (held.key == current() + 1) apply(held.value.first, held.value.second)
                }
            }
        }
    }

    private fun apply(id: String, body: AgoraCMDResponseBody<Any>) {
        lastSequence = body.sequence
        dispatch.dispatchMsg(true, id, body)
    }

    /**
     * Asks for count sequences from the one after the last applied; toEnd marks a page asked up
     * to the end.
     */
    private fun fetchLost(count: Int, toEnd: Boolean) {
        val snapshot = scene.dataSync.snapshot
        if (fetching || snapshot == null) return
        fetching = true
        val from = current() + 1
        LogX.i(TAG, "fetch lost sequences from $from count $count")
        val call = AgoraRteRequestManager.getService(AgoraCMDService::class.java).fetchLostChannelSequences(
            snapshot.localUser.userToken, AgoraRteUtils.appId, scene.sceneId, from, count
        )
        AgoraRteRequestManager.exc(call, ErrorCodeModule.Rte_Scene,
            object : HttpCallback<HttpBaseRes<AgoraSequenceListRes<Any>>>() {
                override fun onSuccess(result: HttpBaseRes<AgoraSequenceListRes<Any>>?) {
                    onFetched(from, count, toEnd, result?.data?.list ?: emptyList())
                }

                override fun onError(httpCode: Int, code: Int, message: String?) {
                    // Held messages stay held; the next message or reconnect fetches again.
                    LogX.w(TAG, "fetch lost sequences failed: $httpCode $code $message")
                    synchronized(lock) { fetching = false }
                }
            })
    }

    /**
     * Applies a fetched page in order. A page asked from the current gap that applies nothing
     * means the server has none of the missing sequences: that gap is skipped. While a gap
     * remains before the held messages, the rest of it is fetched; then, after fetchLostSequence,
     * pages up to the end.
     */
    @Suppress("UNCHECKED_CAST")
    private fun onFetched(from: Int, count: Int, toEnd: Boolean, list: List<AgoraSequenceRes<Any>>) {
        synchronized(lock) {
            fetching = false
            val before = current()
            list.sortedBy { it.sequence }.forEach {
                val body = AgoraConvert.convertEduSequenceRes(it as AgoraSequenceRes<Any?>)
                accept(channelId, body as AgoraCMDResponseBody<Any>)
            }
            if (heldMessages.isNotEmpty() && current() == before && from == before + 1) {
                LogX.w(TAG, "sequences ${before + 1} to ${heldMessages.firstKey() - 1} not found, skipped")
                val held = heldMessages.pollFirstEntry()!!
                lastSequence = held.key - 1
                accept(held.value.first, held.value.second)
            }
            if (toEnd && list.size < count) {
                fetchToEnd = false
            }
            if (heldMessages.isNotEmpty()) {
                fetchLost(heldMessages.firstKey() - current() - 1, false)
            } else if (fetchToEnd) {
                fetchLost(FETCH_COUNT, true)
            }
        }
    }
}
