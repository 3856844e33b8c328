/*
 * Jobs 7 and 10: a change made by another user (through the scene server with its own token, or by
 * the server itself) reaches the joined client's scene as a CMD on the scene channel and shows in
 * its reads and observers.
 */
package io.agora.agoracore.rte2

import io.agora.agoracore.rte2.cmd.bean.AgoraUserKickOutType
import io.agora.agoracore.rte2.cmd.bean.AgoraUserUpdatedEvent
import io.agora.agoracore.rte2.cmd.bean.AgoraUserUpdatedReason
import io.agora.agoracore.rte2.internal.bean.AgoraRteMessage
import io.agora.agoracore.rte2.observer.AgoraRteSceneObserver
import io.agora.agoracore.rte2.pub.api.AgoraRteScene
import io.agora.agoracore.rte2.pub.bean.AgoraMediaState
import io.agora.agoracore.rte2.pub.bean.AgoraRteRole
import io.agora.agoracore.rte2.pub.bean.AgoraRteScenePropertiesDeletedEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteScenePropertiesUpdatedEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamEvent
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
import org.junit.Assert.assertTrue
import org.junit.Test
import sceneserver.SceneServer
import java.util.concurrent.CopyOnWriteArrayList

/** Records a scene's observer calls by name, in the order they come. */
class SceneRecorder : AgoraRteSceneObserver {
    /**
     * A copy-on-write list, so filtering in all() walks a snapshot and cannot throw
     * ConcurrentModificationException if a callback appends while a test reads.
     */
    val calls = CopyOnWriteArrayList<Pair<String, Any>>()

    /**
     * Casts each value recorded under name to T. Erasure leaves the cast unchecked, so a wrong T
     * only fails where an element is used. For example, "joined" entries are
     * List<AgoraRteUserJoinedEvent>.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> all(name: String): List<T> = calls.filter { it.first == name }.map { it.second as T }

    /**
     * Each override appends one pair. Its first part is the key that tests pass to all() and
     * awaitCall().
     */
    override fun onSceneMessageReceived(message: AgoraRteMessage, sceneId: String) { calls += "message" to message }
    override fun onScenePropertiesUpdated(sceneId: String, event: AgoraRteScenePropertiesUpdatedEvent, lastSceneProperties: Map<String, Any>?) { calls += "sceneUpdated" to event }
    override fun onScenePropertiesDeleted(event: AgoraRteScenePropertiesDeletedEvent, sceneId: String) { calls += "sceneDeleted" to event }
    override fun onUserPropertiesUpdated(event: AgoraRteUserPropertiesUpdatedEvent, sceneId: String) { calls += "userUpdated" to event }
    override fun onUserPropertiesDeleted(event: AgoraRteUserPropertiesDeletedEvent, sceneId: String) { calls += "userDeleted" to event }
    override fun onUserListPropertiesUpdated(event: AgoraRteUserListPropertiesUpdatedEvent, sceneId: String) { calls += "listUpdated" to event }
    override fun onUserListPropertiesDeleted(event: AgoraRteUserListPropertiesDeletedEvent, sceneId: String) { calls += "listDeleted" to event }
    override fun onRemoteUsersJoined(events: List<AgoraRteUserJoinedEvent>, sceneId: String) { calls += "joined" to events }
    override fun onRemoteUsersLeft(events: List<AgoraRteUserLeftEvent>, sceneId: String) { calls += "left" to events }
    /**
     * Records only the user id paired with the kick type, so a test can compare it directly with a
     * pair such as guestId to ONCE.
     */
    override fun onUserKickedOut(sceneId: String, userInfo: AgoraRteUserInfo, type: AgoraUserKickOutType) { calls += "kickedOut" to (userInfo.userId to type) }
    override fun onUserUpdated(roomId: String, event: AgoraUserUpdatedEvent) { calls += "updated" to event }
    override fun onStreamsAdded(events: List<AgoraRteStreamEvent>, sceneId: String) { calls += "streamsAdded" to events }
    override fun onStreamsRemoved(events: List<AgoraRteStreamEvent>, sceneId: String) { calls += "streamsRemoved" to events }
    override fun onStreamsUpdated(events: List<AgoraRteStreamEvent>, sceneId: String) { calls += "streamsUpdated" to events }
    override fun onAllUserCountUpdated(sceneId: String, count: Int) { calls += "count" to count }
    /**
     * Stores the role and its count as one pair, since the callback reports both.
     */
    override fun onUserCountUpdatedByRole(sceneId: String, userRole: AgoraRteRole, count: Int) { calls += "roleCount" to (userRole to count) }
}

/**
 * JUnit makes a new instance for each test method, so every test gets its own room, recorder, host
 * and guest.
 */
class RemoteChangesTest : RteTestBase() {
    /**
     * The random suffix keeps this room apart from other tests' rooms on the one server shared by
     * the run.
     */
    private val room = uid("room")
    private val recorder = SceneRecorder()

    /** The one library client of the room, joined first, whose scene the tests watch. */
    private val host: AgoraRteScene by lazy { joined(room).second.also { it.addObserver(recorder) } }

    /** An audience member who comes online after the host joined; it acts through the server. */
    private val guestId by lazy { host.let { other(room) } }

    /**
     * Sends an HTTP call to the scene server with the guest's own token. The path is relative to
     * the room, and asUser() asserts a 200 reply.
     */
    private fun guest(method: String, path: String, body: String) = asUser(room, guestId, method, path, body)

    /** The first call of [name] to the host's observers, once it comes. */
    private fun <T> awaitCall(name: String): T {
        // Runs the main looper until an entry with this name exists. It fails after the default 5
        // seconds.
        await { recorder.all<T>(name).isNotEmpty() }
        // Returns the earliest call only, so later calls with the same name need all(), as the
        // second kick below does.
        return recorder.all<T>(name).first()
    }

    @Test
    fun usersJoinAndLeave() {
        // Reading guestId forces the lazy host join and then brings the guest online, so the host
        // sees a remote join.
        guestId
        assertEquals(listOf(guestId), awaitCall<List<AgoraRteUserJoinedEvent>>("joined").map { it.userInfo?.userId })
        assertEquals(AgoraRteRole.AUDIENCE, host.getUser(guestId)?.role)
        // Two users: the host and the guest.
        assertEquals(2, host.getAllUserCount())
        // Polled rather than asserted at once, so the test does not expect the role count to be
        // applied already when the joined callback is seen.
        await { host.getUserCountByRole(AgoraRteRole.AUDIENCE) == 1 }

        // A plain removal, without kickedOut, is expected to reach the host as a left event.
        SceneServer.removeUser(room, guestId)
        assertEquals(listOf(guestId), awaitCall<List<AgoraRteUserLeftEvent>>("left").map { it.userInfo?.userId })
        assertNull(host.getUser(guestId))
        assertEquals(1, host.getAllUserCount())
        await { host.getUserCountByRole(AgoraRteRole.AUDIENCE) == 0 }
    }

    @Test
    fun userUpdated() {
        // This first use of guestId joins the host and brings the guest online. The test then
        // waits until the host's scene knows the guest.
        await { host.getUser(guestId) != null }
        // The set holds the user as it was before the change. The later in-check passes only if
        // the changed user still finds this entry through hashCode and equals.
        val known = hashSetOf(host.getUser(guestId)) // a host app's set of users, found again after the change
        // The server takes the role as the string "cohost", and the host reads it back as
        // AgoraRteRole.COHOST.
        SceneServer.changeRole(room, guestId, "cohost")
        val event = awaitCall<AgoraUserUpdatedEvent>("updated")
        assertEquals(AgoraUserUpdatedReason.ROLE, event.reason)
        assertEquals(listOf(guestId), event.modifiedUser.map { it.userId })
        assertEquals(AgoraRteRole.COHOST, host.getUser(guestId)?.role)
        assertTrue(host.getUser(guestId) in known)
        // The role change moves the guest from one count to the other: cohost becomes 1 and
        // audience becomes 0.
        await { host.getUserCountByRole(AgoraRteRole.COHOST) == 1 && host.getUserCountByRole(AgoraRteRole.AUDIENCE) == 0 }
    }

    /** Another user kicked out is reported and gone; so is the local user itself. */
    @Test
    fun kickedOut() {
        // kickedOut = true turns the removal into a kick, reported with type ONCE instead of a
        // left event.
        SceneServer.removeUser(room, guestId, kickedOut = true)
        assertEquals(guestId to AgoraUserKickOutType.ONCE, awaitCall<Pair<String, AgoraUserKickOutType>>("kickedOut"))
        await { host.getUser(guestId) == null }

        // Non-null because the host joined, and the join sets the local user.
        val hostId = host.getLocalUser()!!.getLocalUserId()
        SceneServer.removeUser(room, hostId, kickedOut = true)
        // After the local user is kicked too, both kicks are recorded in order: guest, then host.
        await { recorder.all<Pair<String, AgoraUserKickOutType>>("kickedOut").map { it.first } == listOf(guestId, hostId) }
    }

    @Test
    fun streamsAddedUpdatedRemoved() {
        // The stream id is read from the added event, not taken from the 0 in the path. A state of
        // 1 reads back as AgoraMediaState.Open.
        guest("PUT", "users/$guestId/streams/0", """{"streamName":"main","videoSourceType":1,"audioSourceType":1,"videoState":1,"audioState":1}""")
        val streamId = awaitCall<List<AgoraRteStreamEvent>>("streamsAdded").single().modifiedStream.streamId
        assertEquals(listOf(streamId), host.getStreamsByUserId(guestId)?.map { it.streamId })
        assertEquals(AgoraMediaState.Open, host.getStreamByStreamId(streamId)?.videoState)
        val known = hashSetOf(host.getStreamByStreamId(streamId))

        // A batch update of the guest's streams. Setting videoState to 0 turns the video Off.
        guest("PUT", "streams", """{"streams":[{"streamUuid":"$streamId","videoState":0}]}""")
        await { host.getStreamByStreamId(streamId)?.videoState == AgoraMediaState.Off }
        awaitCall<List<AgoraRteStreamEvent>>("streamsUpdated")
        // The updated stream must still find its pre-change entry in the hash set, as with the
        // user above.
        assertTrue(host.getStreamByStreamId(streamId) in known)

        guest("DELETE", "streams", """{"streams":[{"streamUuid":"$streamId"}]}""")
        assertEquals(streamId, awaitCall<List<AgoraRteStreamEvent>>("streamsRemoved").single().modifiedStream.streamId)
        // Once the guest's last stream is gone, the host returns null rather than an empty list.
        assertNull(host.getStreamsByUserId(guestId))
    }

    @Test
    fun userPropertiesOfOneUserAndLists() {
        guest("PUT", "users/$guestId/properties", """{"properties":{"hand.up":true},"cause":{"cmd":8}}""")
        val updated = awaitCall<AgoraRteUserPropertiesUpdatedEvent>("userUpdated")
        // Compares the user id and the changed properties together as one pair.
        assertEquals(guestId to mapOf("hand.up" to true), updated.modifiedUser?.userId to updated.changedProperties)
        assertEquals(true, host.getUserPropertiesByKeyPath("hand.up", guestId))

        guest("DELETE", "users/$guestId/properties", """{"properties":["hand.up"],"cause":{"cmd":8}}""")
        assertEquals(listOf("hand.up"), awaitCall<AgoraRteUserPropertiesDeletedEvent>("userDeleted").changedKeyPaths)
        assertNull(host.getUserPropertiesByKeyPath("hand.up", guestId))

        val hostId = host.getLocalUser()!!.getLocalUserId()
        // One server call changes properties for both users, so a single list event names them
        // both.
        SceneServer.changeUsersProperties(room, mapOf(hostId to mapOf("seat" to 1), guestId to mapOf("seat" to 2)))
        val list = awaitCall<AgoraRteUserListPropertiesUpdatedEvent>("listUpdated")
        assertEquals(setOf(hostId, guestId), list.modifiedUserList!!.map { it.user.userId }.toSet())
        // The integers 1 and 2 read back as the Doubles 1.0 and 2.0, so the assertions compare
        // with Double values.
        assertEquals(1.0, host.getLocalUserPropertiesByKeyPath("seat"))
        assertEquals(2.0, host.getUserPropertiesByKeyPath("seat", guestId))

        // delete = true removes the guest's "seat" key only. The host's seat is left at 1.0, as
        // checked below.
        SceneServer.changeUsersProperties(room, mapOf(guestId to mapOf("seat" to null)), delete = true)
        awaitCall<AgoraRteUserListPropertiesDeletedEvent>("listDeleted")
        assertNull(host.getUserPropertiesByKeyPath("seat", guestId))
        assertEquals(1.0, host.getLocalUserPropertiesByKeyPath("seat"))
    }

    /** Job 10: the local user's scene message, plain and with guaranteed delivery (which takes a sequence), and another's. */
    @Test
    fun sceneMessage() {
        val local = host.getLocalUser()!!
        // The Result is passed in as the callback and then awaited for success. The boolean
        // argument asks for plain delivery here and guaranteed delivery on the next line.
        Result<HttpBaseRes<Any>>().also { local.sendSceneMessage(mapOf("text" to "hi"), false, it) }.await()
        Result<HttpBaseRes<Any>>().also { local.sendSceneMessage(mapOf("text" to "sure"), true, it) }.await()
        // The guest's message goes out through the server's channel-message endpoint, so the host
        // receives it like its own two.
        guest("POST", "messages/channel", """{"payload":{"cmd":"101","data":{"text":"me too"}},"sync":false}""")
        // Waits for all three messages. The assertions below also check that they came in the
        // order they were sent.
        await { recorder.all<AgoraRteMessage>("message").size == 3 }
        val messages = recorder.all<AgoraRteMessage>("message")
        assertEquals(listOf(mapOf("text" to "hi"), mapOf("text" to "sure"), mapOf("text" to "me too")), messages.map { it.payload.data })
        assertEquals(listOf(local.getLocalUserId(), local.getLocalUserId(), guestId), messages.map { it.fromUser.userId })
        // A scene message's id is the room's id.
        assertEquals(room, messages[0].id)
    }
}
