/*
 * Stands in for the scene server (and the log service) that the library's Retrofit services call:
 * a small HTTP server on 127.0.0.1 (JDK HttpServer, Gson) serving exactly the endpoints of
 * http/AgoraRteSceneService, AgoraRteUserService, AgoraRteStreamService, AgoraMediaService,
 * AgoraRteMessageService, cmd/AgoraCMDService and the log upload of the common uploader. Every
 * reply is the {"code","msg","ts","data"} envelope and comes from the rooms' stored state; what the
 * state cannot take (an unknown room, user or stream, a missing body) is refused with HTTP 4xx and
 * a non-zero code. Each change goes out as a CMD through the signalling hub (see SceneRoom). The
 * caller is the user whose user token comes in the "token" header, else the user who logged in to
 * the hub with the token of the "Authorization: Bearer" header (set by the host, sent on every call).
 * Tests and the example seed rooms and users here and get the join snapshot from entry(), as a
 * host app gets it from its own entry call.
 */
package sceneserver

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.agora.agoracore.rte2.cmd.AgoraCMDId
import io.agora.agoracore.rte2.cmd.bean.AgoraBaseStreamRes
import io.agora.agoracore.rte2.cmd.bean.AgoraCMDStreamAction
import io.agora.agoracore.rte2.cmd.bean.AgoraOnlineUserInfo
import io.agora.agoracore.rte2.cmd.bean.AgoraPropertyChangeType
import io.agora.agoracore.rte2.http.AgoraCustomPeerMessage2
import io.agora.agoracore.rte2.http.bean.AgoraAddStream
import io.agora.agoracore.rte2.http.bean.AgoraCustomChannelMessage
import io.agora.agoracore.rte2.http.bean.AgoraDeleteFlexPropertiesReq
import io.agora.agoracore.rte2.http.bean.AgoraDeleteStream
import io.agora.agoracore.rte2.http.bean.AgoraEduEntryRoomStateRes
import io.agora.agoracore.rte2.http.bean.AgoraEduEntryUserRes
import io.agora.agoracore.rte2.http.bean.AgoraEduRoomInfo
import io.agora.agoracore.rte2.http.bean.AgoraEntryRes
import io.agora.agoracore.rte2.http.bean.AgoraEntryRoomRes
import io.agora.agoracore.rte2.http.bean.AgoraEntrySysConfigRes
import io.agora.agoracore.rte2.http.bean.AgoraStreamDeviceStateSyncReq
import io.agora.agoracore.rte2.http.bean.AgoraStreamLayersReq
import io.agora.agoracore.rte2.http.bean.AgoraStreamLayersRes
import io.agora.agoracore.rte2.http.bean.AgoraStreamOperator
import io.agora.agoracore.rte2.http.bean.AgoraUpdateFlexPropertiesReq
import io.agora.agoracore.rte2.http.bean.AgoraUpdateStreamOptionsReq
import io.agora.agoracore.rte2.http.bean.AgoraUpsertRoomPropertyReq
import io.agora.agoracore.rte2.pub.bean.AgoraRtePlatform
import io.agora.agoracore.rte2.pub.bean.AgoraRteRole
import io.agora.agoracore.rte2.pub.bean.AgoraRteRoomConnectorType
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserPageResponse
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoSourceType
import io.agora.rtm.RtmHub
import sceneserver.SceneRoom.Companion.deepCopy
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Reads numbers as Long when whole, so stored values go back out as 1 rather than 1.0. */
internal val JSON: Gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()

object SceneServer {
    private const val BAD_REQUEST = 400100
    private const val NOT_FOUND = 404000
    const val ROOM_NOT_FOUND = 404100
    const val USER_NOT_FOUND = 404200
    const val STREAM_NOT_FOUND = 404300
    private const val STREAM_TAKEN = 409300
    private const val SERVER_ERROR = 500100

    /** Guards all state; CMDs are published under it, so their order follows their numbers. */
    private val lock = Any()
    private var http: HttpServer? = null
    private var executor: ExecutorService? = null
    private val rooms = HashMap<String, SceneRoom>()
    private val clientEvents = HashMap<String, MutableList<Map<String, Any?>>>()
    private val logs = HashMap<String, ByteArray>()
    private var nextStreamId = 10000

    // ---------- seeding and inspection ----------

    /** Starts serving on a free port of 127.0.0.1 and returns the base URL, "http://127.0.0.1:PORT/". */
    fun start(): String = synchronized(lock) {
        check(http == null) { "already started" }
        val pool = Executors.newCachedThreadPool { Thread(it, "scene-server").apply { isDaemon = true } }
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { handle(it) }
        server.executor = pool
        server.start()
        http = server
        executor = pool
        "http://127.0.0.1:${server.address.port}/"
    }

    /** Stops serving and forgets every room, user, event and log. */
    fun stop() {
        val server = synchronized(lock) { http.also { http = null } } ?: return
        server.stop(0)
        synchronized(lock) {
            executor?.shutdownNow()
            executor = null
            rooms.clear()
            clientEvents.clear()
            logs.clear()
        }
    }

    /** Creates an empty room whose signalling channel is named [roomUuid]. */
    fun createRoom(roomUuid: String, properties: Map<String, Any?> = emptyMap(), roomName: String = roomUuid) {
        synchronized(lock) {
            require(roomUuid !in rooms) { "room $roomUuid exists" }
            rooms[roomUuid] = SceneRoom(roomUuid, roomName).also { room ->
                properties.forEach { (key, value) -> SceneRoom.setPath(room.properties, key, value) }
            }
        }
    }

    /** Adds an offline user; [role] is the wire value, such as "host" or "audience". */
    fun addUser(
        roomUuid: String, userUuid: String, userName: String, role: String, properties: Map<String, Any?> = emptyMap()
    ) {
        synchronized(lock) {
            val room = room(roomUuid)
            require(userUuid !in room.users) { "user $userUuid exists in $roomUuid" }
            @Suppress("UNCHECKED_CAST")
            room.users[userUuid] = SceneUser(
                userUuid, userName, role, deepCopy(properties) as MutableMap<String, Any?>,
                "${nextStreamId++}", "token-${UUID.randomUUID()}"
            )
        }
    }

    /**
     * The entry call: returns the join snapshot built from the room's state, at the room's current
     * sequence. The user comes online (announced to the room) when the joined client reports it.
     */
    @Suppress("UNCHECKED_CAST")
    fun entry(roomUuid: String, userUuid: String): AgoraEntryRes = synchronized(lock) {
        val room = room(roomUuid)
        val user = user(room, userUuid)
        fun streams(u: SceneUser) = room.streamsOf(u).map {
            AgoraBaseStreamRes(
                it.streamUuid, it.streamName, it.videoSourceType, it.audioSourceType, it.videoSourceState,
                it.audioSourceState, it.videoState, it.audioState, it.updateTime, null, it.videoSourceUuid,
                it.audioSourceUuid, null, it.layer
            )
        }
        fun props(u: SceneUser) = deepCopy(u.properties) as Map<String, Any>
        AgoraEntryRes(
            room = AgoraEntryRoomRes(
                AgoraEduRoomInfo(room.roomUuid, room.roomName),
                AgoraEduEntryRoomStateRes(1, room.onlineUsers.size, room.createTime, room.createTime, room.roleDetails()),
                deepCopy(room.properties) as Map<String, Any>,
                room.log.size
            ),
            localUser = AgoraEduEntryUserRes(
                user.userUuid, user.userName, user.role, user.streamUuid, user.userToken, "rtm-${user.userToken}",
                "rtc-${user.userToken}", 0, props(user), streams(user), user.updateTime, 1, 1, user.peerLog.size, null
            ),
            remoteUsers = room.onlineUsers.filter { it !== user }.map {
                AgoraOnlineUserInfo(it.userUuid, it.userName, it.role, 1, it.streamUuid, streams(it), props(it))
            },
            sysConfig = AgoraEntrySysConfigRes(3000L, listOf(room.roomUuid)),
            syncScopes = null
        )
    }

    /** [userUuid] comes online as its client's online report brings it, announcing the join. */
    fun online(roomUuid: String, userUuid: String) {
        synchronized(lock) { room(roomUuid).let { it.online(user(it, userUuid)) } }
    }

    /** The user leaves (or is kicked out): offline, streams removed, announced to the room. */
    fun removeUser(roomUuid: String, userUuid: String, kickedOut: Boolean = false) {
        synchronized(lock) { room(roomUuid).let { it.offline(user(it, userUuid), kickedOut) } }
    }

    /** The app server gives a user another role. */
    fun changeRole(roomUuid: String, userUuid: String, role: String) {
        synchronized(lock) { room(roomUuid).let { it.changeRole(user(it, userUuid), role) } }
    }

    /**
     * The app server changes the properties of several users in one batch: [changes] maps each
     * user to its key paths and values ([delete]: the key paths to delete, values unused).
     */
    fun changeUsersProperties(
        roomUuid: String, changes: Map<String, Map<String, Any?>>, delete: Boolean = false, cause: Map<String, Any?>? = null
    ) {
        synchronized(lock) {
            val room = room(roomUuid)
            val type = if (delete) AgoraPropertyChangeType.Delete else AgoraPropertyChangeType.Upsert
            room.changeUsersProperties(type, changes.mapKeys { user(room, it.key) }, cause)
        }
    }

    /** The room's next [count] CMDs are logged but not published, as if the signalling lost them. */
    fun withholdNext(roomUuid: String, count: Int = 1) {
        synchronized(lock) { room(roomUuid).withheld += count }
    }

    /** Copies of the stored state. */
    fun roomProperties(roomUuid: String): Map<String, Any?> = copy { room(roomUuid).properties }
    fun userProperties(roomUuid: String, userUuid: String): Map<String, Any?> =
        copy { room(roomUuid).let { user(it, userUuid).properties } }
    fun streams(roomUuid: String): List<Map<String, Any?>> =
        copy { room(roomUuid).let { r -> r.streams.values.map { streamRes(it) + ("owner" to it.owner.userUuid) } } }
    fun isOnline(roomUuid: String, userUuid: String): Boolean = synchronized(lock) { user(room(roomUuid), userUuid).online }
    fun sequence(roomUuid: String): Int = synchronized(lock) { room(roomUuid).log.size }
    fun clientEvents(userUuid: String): List<Map<String, Any?>> = copy { clientEvents[userUuid] ?: emptyList() }
    fun uploadedLog(key: String): ByteArray? = synchronized(lock) { logs[key] }
    fun uploadedLogKeys(): Set<String> = synchronized(lock) { logs.keys.toSet() }

    @Suppress("UNCHECKED_CAST")
    private fun <T> copy(read: () -> T): T = synchronized(lock) { deepCopy(read()) as T }

    // ---------- HTTP ----------

    private class Refusal(val status: Int, val code: Int, message: String) : Exception(message)

    private class Request(val exchange: HttpExchange, val params: List<String>, val query: Map<String, String>) {
        val body: ByteArray = exchange.requestBody.readBytes()
        val token: String? get() = exchange.requestHeaders.getFirst("token")
        /** The token of the shared "Authorization: Bearer <token>" header. */
        val bearer: String? get() = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        fun <T> json(type: Class<T>): T = parse(TypeToken.get(type))
        fun <T> parse(type: TypeToken<T>): T =
            JSON.fromJson(String(body), type) ?: throw Refusal(400, BAD_REQUEST, "missing body")
    }

    private class Route(val method: String, pattern: String, val action: (Request) -> Any?) {
        val segments = pattern.split("/")
    }

    private fun handle(exchange: HttpExchange) {
        val (status, reply) = try {
            val path = exchange.requestURI.path.trim('/').split("/")
            val route = routes.firstOrNull { route ->
                route.method == exchange.requestMethod && route.segments.size == path.size &&
                    route.segments.indices.all { route.segments[it] == "*" || route.segments[it] == path[it] }
            } ?: throw Refusal(404, NOT_FOUND, "no endpoint ${exchange.requestMethod} ${exchange.requestURI.path}")
            val params = route.segments.indices.filter { route.segments[it] == "*" }.map { path[it] }
            val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
            }
            val request = Request(exchange, params, query)
            200 to envelope(0, "Success", synchronized(lock) { route.action(request) }.takeUnless { it is Unit })
        } catch (e: Refusal) {
            e.status to envelope(e.code, e.message, null)
        } catch (e: Exception) {
            400 to envelope(BAD_REQUEST, e.toString(), null)
        } catch (e: Throwable) {
            500 to envelope(SERVER_ERROR, e.toString(), null)
        }
        val bytes = JSON.toJson(reply).toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun envelope(code: Int, msg: String?, data: Any?) =
        mapOf("code" to code, "msg" to msg, "ts" to System.currentTimeMillis(), "data" to data)

    private fun room(roomUuid: String) = rooms[roomUuid] ?: throw Refusal(404, ROOM_NOT_FOUND, "room $roomUuid not found")

    private fun user(room: SceneRoom, userUuid: String) =
        room.users[userUuid] ?: throw Refusal(404, USER_NOT_FOUND, "user $userUuid not in room ${room.roomUuid}")

    /** A user of any room, for the endpoints that name no room. */
    private fun anyUser(userUuid: String) = rooms.values.firstNotNullOfOrNull { it.users[userUuid] }
        ?: throw Refusal(404, USER_NOT_FOUND, "user $userUuid not found")

    private fun stream(room: SceneRoom, streamUuid: String) =
        room.streams[streamUuid] ?: throw Refusal(404, STREAM_NOT_FOUND, "stream $streamUuid not found")

    /**
     * The user whose user token the request carries in its "token" header, else the user of
     * [rooms] who logged in to the signalling hub with the token of its Authorization header.
     */
    private fun caller(request: Request, rooms: Collection<SceneRoom>) =
        request.token?.let { token -> rooms.firstNotNullOfOrNull { r -> r.users.values.firstOrNull { it.userToken == token } } }
            ?: request.bearer?.let(RtmHub::userOf)?.let { id -> rooms.firstNotNullOfOrNull { it.users[id] } }

    private fun sequences(log: List<SceneCmd>, from: Int, count: Int?): Map<String, Any> {
        val rest = log.filter { it.sequence >= from }
        val page = rest.take(count ?: 100)
        val nextId = if (page.size < rest.size) page.last().sequence + 1 else 0
        return mapOf("total" to rest.size, "nextId" to nextId, "list" to page.map(SceneRoom::sequenceRes))
    }

    private val routes = listOf(
        // ---------- AgoraRteSceneService ----------
        Route("PUT", "scene/conference/apps/*/v1/rooms/*/properties") { r ->
            val room = room(r.params[1])
            val req = r.json(AgoraUpsertRoomPropertyReq::class.java)
            room.updateProperties(req.properties, req.cause, caller(r, listOf(room)))
        },
        Route("DELETE", "scene/conference/apps/*/v1/rooms/*/properties") { r ->
            val room = room(r.params[1])
            val req = r.json(AgoraDeleteFlexPropertiesReq::class.java)
            room.deleteProperties(req.properties, req.cause, caller(r, listOf(room)))
        },
        Route("GET", "scene/conference/apps/*/v2/rooms/*/users/page") { r ->
            val room = room(r.params[1])
            val pageNo = r.query["pageNo"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
            val pageSize = r.query["pageSize"]?.toIntOrNull()?.coerceAtLeast(1) ?: 10
            val users = room.onlineUsers.filter { u -> r.query["role"].let { it == null || it == u.role } }
            val page = users.drop((pageNo - 1) * pageSize).take(pageSize).map { u ->
                AgoraRteUserInfo(
                    u.userUuid, u.userName, AgoraRteRole.getRole(u.role), u.properties["avatar"] as? String,
                    AgoraRteRoomConnectorType.NONE,
                    AgoraRtePlatform.getPlatform((u.properties["platform"] as? Number)?.toInt() ?: -1)
                ).apply {
                    @Suppress("UNCHECKED_CAST")
                    userProperties = deepCopy(u.properties) as MutableMap<String, Any>
                }
            }
            AgoraRteUserPageResponse(pageNo, pageSize, users.size, page)
        },
        Route("POST", "scene/conference/apps/*/v1/users/*/client/events") { r ->
            anyUser(r.params[1])
            clientEvents.getOrPut(r.params[1]) { mutableListOf() } += r.parse(object : TypeToken<Map<String, Any?>>() {})
            null
        },
        Route("PUT", "scene/conference/apps/*/v1/rooms/*/users/*/streamLayers") { r ->
            val room = room(r.params[1])
            val req = r.json(AgoraStreamLayersReq::class.java)
            room.subscribeLayers(user(room, r.params[2]), req.subStreamLayer)
            AgoraStreamLayersRes(req.subTs)
        },
        // ---------- AgoraRteUserService ----------
        Route("PUT", "scene/conference/apps/*/v1/rooms/*/users/*/properties") { r ->
            val room = room(r.params[1])
            val user = user(room, r.params[2])
            val req = r.json(AgoraUpdateFlexPropertiesReq::class.java)
            room.updateUserProperties(user, req.properties, req.increments, req.cause, caller(r, listOf(room)))
        },
        Route("DELETE", "scene/conference/apps/*/v1/rooms/*/users/*/properties") { r ->
            val room = room(r.params[1])
            val user = user(room, r.params[2])
            val req = r.json(AgoraDeleteFlexPropertiesReq::class.java)
            room.deleteUserProperties(user, req.properties, req.cause, caller(r, listOf(room)))
        },
        Route("PUT", "scene/conference/apps/*/v1/rooms/*/users/*/states/1") { r ->
            val room = room(r.params[1])
            room.online(user(room, r.params[2]))
        },
        // ---------- AgoraRteStreamService ----------
        Route("PUT", "scene/conference/apps/*/v1/rooms/*/users/*/streams/*") { r ->
            val room = room(r.params[1])
            val user = user(room, r.params[2])
            val req = r.json(AgoraAddStream::class.java)
            // "0" asks the server for an id: the user's own stream id (its main RTC connection) for
            // its first non-screen stream, else a new one.
            val streamUuid = r.params[3].takeIf { it.isNotEmpty() && it != "0" }
                ?: user.streamUuid.takeIf { it !in room.streams && req.videoSourceType != AgoraRteVideoSourceType.SCREEN.value }
                ?: "${nextStreamId++}"
            val existing = room.streams[streamUuid]
            if (existing != null && existing.owner !== user) {
                throw Refusal(409, STREAM_TAKEN, "stream $streamUuid belongs to ${existing.owner.userUuid}")
            }
            val stream = existing ?: SceneStream(streamUuid, user).also { room.streams[streamUuid] = it }
            room.applyStream(stream, req)
            val action = if (existing == null) AgoraCMDStreamAction.Add else AgoraCMDStreamAction.Modify
            room.announceStreams(listOf(stream to action), caller(r, listOf(room)) ?: user)
            streamRes(stream)
        },
        Route("DELETE", "scene/conference/apps/*/v1/rooms/*/streams") { r ->
            val room = room(r.params[1])
            val req = r.parse(object : TypeToken<AgoraStreamOperator<AgoraDeleteStream>>() {})
            val streams = req.streams.map { stream(room, it.streamUuid) }
            streams.forEach { room.streams.remove(it.streamUuid) }
            room.announceStreams(streams.map { it to AgoraCMDStreamAction.Remove }, caller(r, listOf(room)))
        },
        Route("PUT", "scene/conference/apps/*/v1/rooms/*/streams") { r ->
            val room = room(r.params[1])
            val req = r.parse(object : TypeToken<AgoraStreamOperator<AgoraAddStream>>() {})
            val changes = req.streams.map { stream(room, it.streamUuid) to it }
            changes.forEach { (stream, change) -> room.applyStream(stream, change) }
            room.announceStreams(changes.map { it.first to AgoraCMDStreamAction.Modify }, caller(r, listOf(room)))
        },
        Route("PUT", "scene/conference/apps/*/v1/rooms/*/conditions/streams") { r ->
            val room = room(r.params[1])
            val req = r.json(AgoraUpdateStreamOptionsReq::class.java)
            val streams = room.streams.values.filter { s ->
                req.includeRoles?.contains(s.owner.role) != false && req.excludeRoles?.contains(s.owner.role) != true
            }
            streams.forEach { s ->
                room.applyStream(s, AgoraAddStream().apply { videoState = req.stream.videoState; audioState = req.stream.audioState })
            }
            room.announceStreams(streams.map { it to AgoraCMDStreamAction.Modify }, caller(r, listOf(room)))
        },
        // ---------- AgoraMediaService ----------
        Route("PATCH", "scene/conference/apps/*/v1/rooms/*/users/*/streams/*") { r ->
            val room = room(r.params[1])
            val user = user(room, r.params[2])
            val stream = stream(room, r.params[3])
            if (stream.owner !== user) throw Refusal(404, STREAM_NOT_FOUND, "stream ${stream.streamUuid} is not ${user.userUuid}'s")
            val req = r.json(AgoraStreamDeviceStateSyncReq::class.java)
            req.videoSourceState?.let { stream.videoSourceState = it }
            req.audioSourceState?.let { stream.audioSourceState = it }
            stream.updateTime = System.currentTimeMillis()
            room.announceStreams(listOf(stream to AgoraCMDStreamAction.Modify), user)
        },
        // ---------- AgoraRteMessageService ----------
        Route("POST", "scene/conference/apps/*/v1/users/*/messages/peer") { r ->
            val receiver = anyUser(r.params[1])
            val req = r.json(AgoraCustomPeerMessage2::class.java)
            val sender = caller(r, rooms.values)
            val data = customMessage(sender, mapOf("cmd" to req.payload.cmd, "data" to req.payload.data), null)
            val message = SceneCmd(0, AgoraCMDId.PeerMsgReceived.value, System.currentTimeMillis(), data)
            RtmHub.sendToUser(receiver.userUuid, sender?.userUuid ?: SERVER_ID, SceneRoom.cmdJson(message))
            null
        },
        Route("POST", "scene/conference/apps/*/v1/rooms/*/messages/channel") { r ->
            val room = room(r.params[1])
            val sender = caller(r, listOf(room)) ?: throw Refusal(401, USER_NOT_FOUND, "token names no user of the room")
            val req = r.json(AgoraCustomChannelMessage::class.java)
            val payload = req.payload ?: throw Refusal(400, BAD_REQUEST, "missing payload")
            room.sendChannelMessage(sender, mapOf("cmd" to payload.cmd, "data" to payload.data), req.sync)
        },
        // ---------- AgoraCMDService ----------
        Route("GET", "scene/conference/apps/*/v1/rooms/*/sequences/*") { r ->
            sequences(room(r.params[1]).log, r.params[2].toInt(), r.query["count"]?.toIntOrNull())
        },
        Route("GET", "scene/conference/apps/*/v1/rooms/*/users/*/sequences/*") { r ->
            val room = room(r.params[1])
            sequences(user(room, r.params[2]).peerLog, r.params[3].toInt(), r.query["count"]?.toIntOrNull())
        },
        // ---------- log upload ----------
        Route("POST", "monitor/apps/*/v1/log/upload") { r ->
            if (r.body.isEmpty()) throw Refusal(400, BAD_REQUEST, "empty log file")
            val key = "logs/${r.params[0]}/${r.query["tag"] ?: "log"}-${logs.size + 1}.zip"
            logs[key] = r.body
            key
        }
    )

}
