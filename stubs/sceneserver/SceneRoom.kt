/*
 * Stands in for the scene server's room state: one room's properties (nested maps addressed by
 * dotted key paths), its users with their properties and online state, its streams, and its
 * sequence-numbered CMD log. Every change is made here, becomes a CMD in the format that
 * cmd/AgoraCMDDispatch and AgoraMessageSyncController parse, and goes out through the in-process
 * signalling hub: room CMDs on the room's channel (named after the room), peer CMDs to one user.
 * Callers hold the server's lock.
 */
package sceneserver

import io.agora.agoracore.rte2.cmd.AgoraCMDId
import io.agora.agoracore.rte2.cmd.bean.AgoraCMDStreamAction
import io.agora.agoracore.rte2.cmd.bean.AgoraPropertyChangeType
import io.agora.agoracore.rte2.cmd.bean.AgoraUserKickOutType
import io.agora.agoracore.rte2.cmd.bean.AgoraUserLeftReason
import io.agora.agoracore.rte2.http.bean.AgoraAddStream
import io.agora.agoracore.rte2.pub.bean.AgoraRteRole
import io.agora.agoracore.rte2.utils.AgoraPropertyData
import io.agora.rtm.RtmHub
import java.util.UUID

/** Publisher id of every message the server sends on its own behalf. */
internal const val SERVER_ID = "scene-server"

internal class SceneUser(
    val userUuid: String,
    val userName: String,
    var role: String,
    val properties: MutableMap<String, Any?>,
    /** The user's RTC stream id, numeric as the media engine wants it. */
    val streamUuid: String,
    val userToken: String
) {
    var online = false
    var updateTime = System.currentTimeMillis()

    /** Peer CMDs of this room sent to this user, numbered from 1. */
    val peerLog = mutableListOf<SceneCmd>()
}

internal class SceneStream(val streamUuid: String, val owner: SceneUser) {
    var streamName: String? = null
    var videoSourceType = 0
    var audioSourceType = 0
    var videoSourceState = 0
    var audioSourceState = 0
    var videoState = 0
    var audioState = 0
    var videoSourceUuid: String? = null
    var audioSourceUuid: String? = null
    var updateTime = System.currentTimeMillis()

    /** Layer mask each subscriber asked for; the stream publishes their union. */
    val subscriberLayers = HashMap<String, Int>()
    val layer: Int? get() = subscriberLayers.values.takeIf { it.isNotEmpty() }?.fold(0) { a, b -> a or b }
}

/** [extra]: fields of the message beside data, as a batch's "batch" and "list". */
internal class SceneCmd(val sequence: Int, val cmd: Int, val ts: Long, val data: Any?, val extra: Map<String, Any?> = emptyMap())

internal class SceneRoom(val roomUuid: String, val roomName: String) {
    val createTime = System.currentTimeMillis()
    val properties = LinkedHashMap<String, Any?>()
    val users = LinkedHashMap<String, SceneUser>()
    val streams = LinkedHashMap<String, SceneStream>()
    val log = mutableListOf<SceneCmd>()

    /** Channel CMDs still to be logged without being published (a lost message, for tests). */
    var withheld = 0

    val onlineUsers get() = users.values.filter { it.online }
    /** Online users of every role (wire value to count, 0 for a role nobody online has). */
    fun roleDetails() = AgoraRteRole.entries.filter { it != AgoraRteRole.UNKONW }
        .associate { role -> role.value to onlineUsers.count { it.role == role.value } }
    fun streamsOf(user: SceneUser) = streams.values.filter { it.owner === user }

    // ---------- CMD output ----------

    /** Numbers a CMD in the room's sequence, logs it and publishes it on the room's channel. */
    @Suppress("UNCHECKED_CAST")
    private fun announce(cmd: AgoraCMDId, data: Any?, extra: Map<String, Any?> = emptyMap()) {
        val entry = SceneCmd(log.size + 1, cmd.value, System.currentTimeMillis(), deepCopy(data), deepCopy(extra) as Map<String, Any?>)
        log += entry
        if (withheld > 0) withheld-- else RtmHub.publish(roomUuid, SERVER_ID, cmdJson(entry))
    }

    /** Numbers a CMD in the user's peer sequence of this room and sends it to that user. */
    private fun announceTo(user: SceneUser, cmd: AgoraCMDId, data: Any?) {
        val entry = SceneCmd(user.peerLog.size + 1, cmd.value, System.currentTimeMillis(), deepCopy(data))
        user.peerLog += entry
        RtmHub.sendToUser(user.userUuid, SERVER_ID, cmdJson(entry, roomUuid))
    }

    /** A scene message: sequenced when [sync] asks for guaranteed delivery, else sequence 0. */
    fun sendChannelMessage(from: SceneUser, payload: Map<String, Any?>, sync: Boolean) {
        val data = customMessage(from, payload, this)
        if (sync) return announce(AgoraCMDId.CustomMsgReceived, data)
        val entry = SceneCmd(0, AgoraCMDId.CustomMsgReceived.value, System.currentTimeMillis(), data)
        RtmHub.publish(roomUuid, SERVER_ID, cmdJson(entry))
    }

    // ---------- properties ----------

    fun updateProperties(props: Map<String, Any?>, cause: Map<String, Any?>?, operator: SceneUser?) {
        props.forEach { (key, value) -> setPath(properties, key, value) }
        announce(AgoraCMDId.RoomPropertiesChanged, propertyChange(AgoraPropertyChangeType.Upsert, props, cause, operator))
    }

    fun deleteProperties(keys: List<String>, cause: Map<String, Any?>?, operator: SceneUser?) {
        keys.forEach { removePath(properties, it) }
        announce(AgoraCMDId.RoomPropertiesChanged,
            propertyChange(AgoraPropertyChangeType.Delete, keys.associateWith { "" }, cause, operator))
    }

    /** Sets [props] and adds [increments] to the numbers at their paths; one CMD for both. */
    fun updateUserProperties(
        user: SceneUser, props: Map<String, Any?>?, increments: Map<String, Any?>?,
        cause: Map<String, Any?>?, operator: SceneUser?
    ) {
        val changed = LinkedHashMap<String, Any?>()
        props?.forEach { (key, value) -> setPath(user.properties, key, value); changed[key] = value }
        increments?.forEach { (key, value) ->
            val sum = add(getPath(user.properties, key) as? Number ?: 0L, value as? Number ?: 0L)
            setPath(user.properties, key, sum)
            changed[key] = sum
        }
        user.updateTime = System.currentTimeMillis()
        announce(AgoraCMDId.UserPropertiesChanged,
            propertyChange(AgoraPropertyChangeType.Upsert, changed, cause, operator) + ("fromUser" to userRes(user)))
    }

    fun deleteUserProperties(user: SceneUser, keys: List<String>, cause: Map<String, Any?>?, operator: SceneUser?) {
        keys.forEach { removePath(user.properties, it) }
        user.updateTime = System.currentTimeMillis()
        announce(AgoraCMDId.UserPropertiesChanged,
            propertyChange(AgoraPropertyChangeType.Delete, keys.associateWith { "" }, cause, operator) +
                ("fromUser" to userRes(user)))
    }

    /**
     * The app server's change of several users' properties at once: one CMD 23 whose "list" holds
     * one change a user, in a batch of one message.
     */
    fun changeUsersProperties(type: AgoraPropertyChangeType, changes: Map<SceneUser, Map<String, Any?>>, cause: Map<String, Any?>?) {
        val list = changes.map { (user, props) ->
            props.forEach { (key, value) ->
                if (type == AgoraPropertyChangeType.Upsert) setPath(user.properties, key, value) else removePath(user.properties, key)
            }
            user.updateTime = System.currentTimeMillis()
            val sent = if (type == AgoraPropertyChangeType.Upsert) props else props.mapValues { "" }
            propertyChange(type, sent, cause, null) + ("fromUser" to userRes(user))
        }
        announce(AgoraCMDId.UserPropertiesChanged, list.first(),
            mapOf("batch" to mapOf("id" to UUID.randomUUID().toString(), "total" to 1, "progress" to 1), "list" to list))
    }

    private fun propertyChange(
        type: AgoraPropertyChangeType, changes: Map<String, Any?>, cause: Map<String, Any?>?, operator: SceneUser?
    ) = mapOf(
        "action" to type.value, "changeProperties" to changes, "cause" to cause, "operator" to operator?.let(::userRes)
    )

    // ---------- users ----------

    /** Marks [user] online, announcing the join when the user was offline. */
    fun online(user: SceneUser) {
        if (user.online) return
        user.online = true
        user.updateTime = System.currentTimeMillis()
        announceUsers(listOf(onlineInfo(user)), emptyList())
    }

    /**
     * Takes [user] offline with its streams, announcing the leave; a kick-out first marks the user
     * "dirty" (kicked out once) by a user properties change of cause cmd 5.
     */
    fun offline(user: SceneUser, kickedOut: Boolean) {
        if (!user.online) return
        if (kickedOut) {
            val dirty = mapOf("dirty.state" to AgoraUserKickOutType.ONCE.state, "dirty.startTime" to System.currentTimeMillis())
            updateUserProperties(user, dirty, null, mapOf("cmd" to AgoraPropertyData.TYPE_USERPROP_DIRTY_STATE), null)
        }
        val reason = if (kickedOut) AgoraUserLeftReason.KICKOUT else AgoraUserLeftReason.LEAVEROOM
        val info = onlineInfo(user) + mapOf("type" to reason.value, "operator" to userRes(user))
        user.online = false
        user.updateTime = System.currentTimeMillis()
        streamsOf(user).forEach { streams.remove(it.streamUuid) }
        announceUsers(emptyList(), listOf(info))
    }

    private fun announceUsers(online: List<Any>, offline: List<Any>) = announce(AgoraCMDId.UserJoinOrLeave, mapOf(
        "total" to onlineUsers.size, "onlineUsers" to online, "offlineUsers" to offline, "roleDetails" to roleDetails()
    ))

    // ---------- streams ----------

    /** Applies the set fields of [req]; an empty source id unbinds that source. */
    fun applyStream(stream: SceneStream, req: AgoraAddStream) {
        req.streamName?.let { stream.streamName = it }
        req.videoSourceType?.let { stream.videoSourceType = it }
        req.audioSourceType?.let { stream.audioSourceType = it }
        req.videoState?.let { stream.videoState = it }
        req.audioState?.let { stream.audioState = it }
        req.videoSourceUuid?.let { stream.videoSourceUuid = it.ifEmpty { null } }
        req.audioSourceUuid?.let { stream.audioSourceUuid = it.ifEmpty { null } }
        stream.updateTime = System.currentTimeMillis()
    }

    /** Announces [changes] (stream to its action) in one CMD 41. */
    fun announceStreams(changes: List<Pair<SceneStream, AgoraCMDStreamAction>>, operator: SceneUser?) {
        if (changes.isEmpty()) return
        val list = changes.map { (stream, action) ->
            streamRes(stream) + mapOf(
                "action" to action.value, "fromUser" to userRes(stream.owner), "userUuid" to stream.owner.userUuid
            )
        }
        announce(AgoraCMDId.StreamsStateChange, mapOf(
            "streams" to list, "operator" to userRes(operator ?: changes.first().first.owner)
        ))
    }

    /** Gives [user] another role, announced with the room's role counts (CMD 24). */
    fun changeRole(user: SceneUser, role: String) {
        user.role = role
        user.updateTime = System.currentTimeMillis()
        announce(AgoraCMDId.UserRoleChanged, mapOf(
            "users" to listOf(onlineInfo(user) + ("subscribe" to 1)), "operator" to userRes(user), "cause" to emptyMap<String, Any>(),
            "roleDetails" to roleDetails()
        ))
    }

    /**
     * Takes [layers] as the whole set [subscriber] wants: streams left out are no longer subscribed.
     * Each stream whose union changes is told to its owner.
     */
    fun subscribeLayers(subscriber: SceneUser, layers: Map<String, Int?>) {
        streams.values.forEach { stream ->
            val before = stream.layer ?: 0
            val layer = layers[stream.streamUuid]
            if (layer == null) stream.subscriberLayers.remove(subscriber.userUuid)
            else stream.subscriberLayers[subscriber.userUuid] = layer
            val after = stream.layer ?: 0
            if (after != before) announceTo(stream.owner, AgoraCMDId.StreamLayer, mapOf(
                "streamUuid" to stream.streamUuid, "streamLayer" to after,
                "addStreamLayer" to (after and before.inv()), "removeStreamLayer" to (before and after.inv())
            ))
        }
    }

    /** Shape of cmd/bean/AgoraOnlineUserInfo. */
    private fun onlineInfo(user: SceneUser) = userRes(user) + mapOf(
        "type" to 1, "streamUuid" to user.streamUuid,
        "streams" to streamsOf(user).map(::streamRes), "userProperties" to user.properties
    )

    companion object {
        /** A channel (or peer, with [fromRoomUuid]) message: the AgoraCMDResponseBody shape. */
        fun cmdJson(entry: SceneCmd, fromRoomUuid: String? = null): String = JSON.toJson(mapOf(
            "cmd" to entry.cmd, "version" to 1, "ts" to entry.ts, "requestId" to UUID.randomUUID().toString(),
            "sequence" to entry.sequence, "data" to entry.data, "fromRoomUuid" to fromRoomUuid
        ) + entry.extra)

        /** A sequences entry: the AgoraSequenceRes shape. */
        fun sequenceRes(entry: SceneCmd) = mapOf(
            "sequence" to entry.sequence, "cmd" to entry.cmd, "version" to 1, "data" to entry.data,
            "timestamp" to entry.ts
        ) + entry.extra

        @Suppress("UNCHECKED_CAST")
        fun setPath(root: MutableMap<String, Any?>, path: String, value: Any?) {
            val keys = path.split(".")
            var map = root
            for (key in keys.dropLast(1)) {
                map = map[key] as? MutableMap<String, Any?> ?: LinkedHashMap<String, Any?>().also { map[key] = it }
            }
            map[keys.last()] = deepCopy(value)
        }

        fun getPath(root: Map<String, Any?>, path: String): Any? =
            path.split(".").fold(root as Any?) { node, key -> (node as? Map<*, *>)?.get(key) }

        @Suppress("UNCHECKED_CAST")
        fun removePath(root: MutableMap<String, Any?>, path: String) {
            val parent = path.substringBeforeLast(".", "")
            val map = if (parent.isEmpty()) root else getPath(root, parent) as? MutableMap<String, Any?>
            map?.remove(path.substringAfterLast("."))
        }

        /** A copy that shares no map or list with [value]. */
        fun deepCopy(value: Any?): Any? = when (value) {
            is Map<*, *> -> value.entries.associateTo(LinkedHashMap<String, Any?>()) { it.key.toString() to deepCopy(it.value) }
            is List<*> -> value.mapTo(ArrayList()) { deepCopy(it) }
            else -> value
        }

        private fun add(a: Number, b: Number): Number =
            if (a is Double || a is Float || b is Double || b is Float) a.toDouble() + b.toDouble()
            else a.toLong() + b.toLong()
    }
}

/** Shape of cmd/bean/AgoraUserRes. */
internal fun userRes(user: SceneUser) = mapOf(
    "userUuid" to user.userUuid, "userName" to user.userName, "role" to user.role,
    "avatar" to user.properties["avatar"], "platform" to ((user.properties["platform"] as? Number)?.toInt() ?: 0)
)

/** Shape of cmd/bean/AgoraBaseStreamRes. */
internal fun streamRes(s: SceneStream) = mapOf(
    "streamUuid" to s.streamUuid, "streamName" to s.streamName,
    "videoSourceType" to s.videoSourceType, "audioSourceType" to s.audioSourceType,
    "videoSourceState" to s.videoSourceState, "audioSourceState" to s.audioSourceState,
    "videoState" to s.videoState, "audioState" to s.audioState, "updateTime" to s.updateTime,
    "videoSourceUuid" to s.videoSourceUuid, "audioSourceUuid" to s.audioSourceUuid, "streamLayer" to s.layer
)

/** Shape of pub/bean/AgoraCustomMessage; a peer message has no room. */
internal fun customMessage(from: SceneUser?, payload: Map<String, Any?>, room: SceneRoom?) = mapOf(
    "fromUser" to from?.let(::userRes),
    "fromRoom" to room?.let { mapOf("roomUuid" to it.roomUuid, "roomName" to it.roomName) },
    "payload" to payload
)
