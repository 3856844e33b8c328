/*
 * Jobs 7 and 10: a change made by one user (through the library, or by the server) reaches the
 * other user's scene as a CMD on the scene channel and shows in its reads and observers.
 */
package io.agora.agoracore.rte2

import io.agora.agoracore.rte2.cmd.bean.AgoraUserKickOutType
import io.agora.agoracore.rte2.cmd.bean.AgoraUserUpdatedEvent
import io.agora.agoracore.rte2.cmd.bean.AgoraUserUpdatedReason
import io.agora.agoracore.rte2.internal.bean.AgoraRteMessage
import io.agora.agoracore.rte2.observer.AgoraRteSceneObserver
import io.agora.agoracore.rte2.pub.api.AgoraRteScene
import io.agora.agoracore.rte2.pub.bean.AgoraMediaState
import io.agora.agoracore.rte2.pub.bean.AgoraRteLocalStreamCreateConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteRole
import io.agora.agoracore.rte2.pub.bean.AgoraRteScenePropertiesDeletedEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteScenePropertiesUpdatedEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamPrivilegeOperation.HAS_PRIVILEGE
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamPrivilegeOperation.NO_PRIVILEGE
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamType
import io.agora.agoracore.rte2.pub.bean.AgoraRteUpdateStreamPrivilege
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserJoinedEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserLeftEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserListPropertiesDeletedEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserListPropertiesUpdatedEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserPropertiesDeletedEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserPropertiesUpdatedEvent
import io.agora.core.common.http.bean.HttpBaseRes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import sceneserver.SceneServer
import java.util.concurrent.CopyOnWriteArrayList

/** Records a scene's observer calls by name, in the order they come. */
class SceneRecorder : AgoraRteSceneObserver {
    val calls = CopyOnWriteArrayList<Pair<String, Any>>()

    @Suppress("UNCHECKED_CAST")
    fun <T> all(name: String): List<T> = calls.filter { it.first == name }.map { it.second as T }

    override fun onSceneMessageReceived(message: AgoraRteMessage, sceneId: String) { calls += "message" to message }
    override fun onScenePropertiesUpdated(sceneId: String, event: AgoraRteScenePropertiesUpdatedEvent, lastSceneProperties: Map<String, Any>?) { calls += "sceneUpdated" to event }
    override fun onScenePropertiesDeleted(event: AgoraRteScenePropertiesDeletedEvent, sceneId: String) { calls += "sceneDeleted" to event }
    override fun onUserPropertiesUpdated(event: AgoraRteUserPropertiesUpdatedEvent, sceneId: String) { calls += "userUpdated" to event }
    override fun onUserPropertiesDeleted(event: AgoraRteUserPropertiesDeletedEvent, sceneId: String) { calls += "userDeleted" to event }
    override fun onUserListPropertiesUpdated(event: AgoraRteUserListPropertiesUpdatedEvent, sceneId: String) { calls += "listUpdated" to event }
    override fun onUserListPropertiesDeleted(event: AgoraRteUserListPropertiesDeletedEvent, sceneId: String) { calls += "listDeleted" to event }
    override fun onRemoteUsersJoined(events: List<AgoraRteUserJoinedEvent>, sceneId: String) { calls += "joined" to events }
    override fun onRemoteUsersLeft(events: List<AgoraRteUserLeftEvent>, sceneId: String) { calls += "left" to events }
    override fun onUserKickedOut(sceneId: String, userInfo: AgoraRteUserInfo, type: AgoraUserKickOutType) { calls += "kickedOut" to (userInfo.userId to type) }
    override fun onUserUpdated(roomId: String, event: AgoraUserUpdatedEvent) { calls += "updated" to event }
    override fun onStreamsAdded(events: List<AgoraRteStreamEvent>, sceneId: String) { calls += "streamsAdded" to events }
    override fun onStreamsRemoved(events: List<AgoraRteStreamEvent>, sceneId: String) { calls += "streamsRemoved" to events }
    override fun onStreamsUpdated(events: List<AgoraRteStreamEvent>, sceneId: String) { calls += "streamsUpdated" to events }
    override fun onAllUserCountUpdated(sceneId: String, count: Int) { calls += "count" to count }
    override fun onUserCountUpdatedByRole(sceneId: String, userRole: AgoraRteRole, count: Int) { calls += "roleCount" to (userRole to count) }
}

class RemoteChangesTest : RteTestBase() {
    private val room = uid("room")
    private val recorder = SceneRecorder()

    /** The host, joined first, whose scene the tests watch. */
    private val host: AgoraRteScene by lazy { joined(room).second.also { it.addObserver(recorder) } }

    /** An audience member who joins after the host; its library calls make the changes. */
    private val guest: AgoraRteScene by lazy { host.let { joined(room, role = "audience").second } }
    private val guestId by lazy { guest.getLocalUser()!!.getLocalUserId() }

    private fun done() = Result<HttpBaseRes<Any>>()
    /** The first call of [name] to the host's observers, once it comes. */
    private fun <T> awaitCall(name: String): T {
        await { recorder.all<T>(name).isNotEmpty() }
        return recorder.all<T>(name).first()
    }

    @Test
    fun usersJoinAndLeave() {
        guestId
        assertEquals(listOf(guestId), awaitCall<List<AgoraRteUserJoinedEvent>>("joined").map { it.userInfo?.userId })
        assertEquals(AgoraRteRole.AUDIENCE, host.getUser(guestId)?.role)
        assertEquals(2, host.getAllUserCount())
        await { host.getUserCountByRole(AgoraRteRole.AUDIENCE) == 1 }

        SceneServer.removeUser(room, guestId)
        assertEquals(listOf(guestId), awaitCall<List<AgoraRteUserLeftEvent>>("left").map { it.userInfo?.userId })
        assertNull(host.getUser(guestId))
        assertEquals(1, host.getAllUserCount())
        await { host.getUserCountByRole(AgoraRteRole.AUDIENCE) == 0 }
    }

    @Test
    fun userUpdated() {
        guestId
        SceneServer.changeRole(room, guestId, "cohost")
        val event = awaitCall<AgoraUserUpdatedEvent>("updated")
        assertEquals(AgoraUserUpdatedReason.ROLE, event.reason)
        assertEquals(listOf(guestId), event.modifiedUser.map { it.userId })
        assertEquals(AgoraRteRole.COHOST, host.getUser(guestId)?.role)
        await { host.getUserCountByRole(AgoraRteRole.COHOST) == 1 && host.getUserCountByRole(AgoraRteRole.AUDIENCE) == 0 }
    }

    @Test
    fun kickedOut() {
        val guestRecorder = SceneRecorder().also { guest.addObserver(it) }
        SceneServer.removeUser(room, guestId, kickedOut = true)
        assertEquals(guestId to AgoraUserKickOutType.ONCE, awaitCall<Pair<String, AgoraUserKickOutType>>("kickedOut"))
        await { guestRecorder.all<Any>("kickedOut").isNotEmpty() && host.getUser(guestId) == null }
    }

    @Test
    fun streamsAddedUpdatedRemoved() {
        val local = guest.getLocalUser()!!
        Result<Any>().also { local.addLocalStreams(listOf(AgoraRteLocalStreamCreateConfig("main", AgoraRteStreamType.BOTH)), it) }.await()
        val streamId = awaitCall<List<AgoraRteStreamEvent>>("streamsAdded").single().modifiedStream.streamId
        assertEquals(listOf(streamId), host.getStreamsByUserId(guestId)?.map { it.streamId })
        await { guest.getStreamsByUserId(guestId)?.map { it.streamId } == listOf(streamId) }

        val noVideo = AgoraRteUpdateStreamPrivilege(NO_PRIVILEGE, HAS_PRIVILEGE)
        Result<Any>().also { local.updatePublishPrivilegeOfStreams(mapOf(streamId to noVideo), it) }.await()
        await { host.getStreamByStreamId(streamId)?.videoState == AgoraMediaState.Off }
        awaitCall<List<AgoraRteStreamEvent>>("streamsUpdated")

        Result<Any>().also { local.removeStreams(listOf(streamId), it) }.await()
        assertEquals(streamId, awaitCall<List<AgoraRteStreamEvent>>("streamsRemoved").single().modifiedStream.streamId)
        assertNull(host.getStreamsByUserId(guestId))
        await { guest.getStreamsByUserId(guestId) == null }
    }

    @Test
    fun scenePropertiesUpdatedAndDeleted() {
        val cause = mapOf("cmd" to 7, "data" to mapOf("round" to 1))
        guest.getLocalUser()!!.updateSceneProperties(mapOf("game.score" to 3), cause, done())
        val updated = awaitCall<AgoraRteScenePropertiesUpdatedEvent>("sceneUpdated")
        assertEquals(mapOf("game" to mapOf("score" to 3.0)), updated.changedProperties)
        assertEquals(7, updated.causeCMD)
        assertEquals(mapOf("round" to 1.0), updated.cause)
        assertEquals(3.0, host.getScenePropertiesByKeyPath("game.score"))

        guest.getLocalUser()!!.deleteSceneProperties(listOf("game.score"), cause, done())
        assertEquals(listOf("game.score"), awaitCall<AgoraRteScenePropertiesDeletedEvent>("sceneDeleted").changedKeyPaths)
        assertNull(host.getScenePropertiesByKeyPath("game.score"))
    }

    @Test
    fun userPropertiesOfOneUserAndLists() {
        val local = guest.getLocalUser()!!
        local.updateUserProperties(mapOf("hand.up" to true), mapOf("cmd" to 8), guestId, done())
        val updated = awaitCall<AgoraRteUserPropertiesUpdatedEvent>("userUpdated")
        assertEquals(guestId to mapOf("hand.up" to true), updated.modifiedUser?.userId to updated.changedProperties)
        assertEquals(true, host.getUserPropertiesByKeyPath("hand.up", guestId))

        local.deleteUserProperties(listOf("hand.up"), mapOf("cmd" to 8), guestId, done())
        assertEquals(listOf("hand.up"), awaitCall<AgoraRteUserPropertiesDeletedEvent>("userDeleted").changedKeyPaths)
        assertNull(host.getUserPropertiesByKeyPath("hand.up", guestId))

        val hostId = host.getLocalUser()!!.getLocalUserId()
        SceneServer.changeUsersProperties(room, mapOf(hostId to mapOf("seat" to 1), guestId to mapOf("seat" to 2)))
        val list = awaitCall<AgoraRteUserListPropertiesUpdatedEvent>("listUpdated")
        assertEquals(setOf(hostId, guestId), list.modifiedUserList!!.map { it.user.userId }.toSet())
        assertEquals(1.0, host.getLocalUserPropertiesByKeyPath("seat"))
        assertEquals(2.0, host.getUserPropertiesByKeyPath("seat", guestId))

        SceneServer.changeUsersProperties(room, mapOf(guestId to mapOf("seat" to null)), delete = true)
        awaitCall<AgoraRteUserListPropertiesDeletedEvent>("listDeleted")
        assertNull(host.getUserPropertiesByKeyPath("seat", guestId))
        assertEquals(1.0, host.getLocalUserPropertiesByKeyPath("seat"))
    }

    /** Job 10: a scene message, plain and with guaranteed delivery (which takes a sequence). */
    @Test
    fun sceneMessage() {
        val local = guest.getLocalUser()!!
        done().also { local.sendSceneMessage(mapOf("text" to "hi"), false, it) }.await()
        done().also { local.sendSceneMessage(mapOf("text" to "sure"), true, it) }.await()
        await { recorder.all<AgoraRteMessage>("message").size == 2 }
        val messages = recorder.all<AgoraRteMessage>("message")
        assertEquals(listOf(mapOf("text" to "hi"), mapOf("text" to "sure")), messages.map { it.payload.data })
        assertEquals(listOf(guestId, guestId), messages.map { it.fromUser.userId })
        assertEquals(room, messages[0].id)
    }

    /** A CMD the channel lost is fetched from the server and applied before the one after it. */
    @Test
    fun lostSequenceFetched() {
        host
        SceneServer.withholdNext(room)
        val first = done()
        host.getLocalUser()!!.updateSceneProperties(mapOf("first" to 1), emptyMap(), first)
        first.await()
        host.getLocalUser()!!.updateSceneProperties(mapOf("second" to 2), emptyMap(), done())
        await { recorder.all<Any>("sceneUpdated").size == 2 }
        assertEquals(listOf(mapOf("first" to 1.0), mapOf("second" to 2.0)),
            recorder.all<AgoraRteScenePropertiesUpdatedEvent>("sceneUpdated").map { it.changedProperties })
        assertEquals(mapOf("first" to 1.0, "second" to 2.0), host.getSceneProperties())
    }
}
