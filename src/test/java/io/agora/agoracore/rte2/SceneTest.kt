/*
 * Tests of the scene jobs: join from a snapshot (signalling and media channels joined, observers
 * told), leave and engine release, the scene's reads after join, a page of users from the server,
 * and the join's failure paths.
 */
package io.agora.agoracore.rte2

import com.google.gson.Gson
import io.agora.agoracore.rte2.code.ErrorCodeManager
import io.agora.agoracore.rte2.code.ErrorCodeModule
import io.agora.agoracore.rte2.code.ErrorCodeService
import io.agora.agoracore.rte2.http.bean.AgoraEntryRes
import io.agora.agoracore.rte2.observer.AgoraRteSceneObserver
import io.agora.agoracore.rte2.pub.api.AgoraRteScene
import io.agora.agoracore.rte2.pub.bean.AgoraMediaState
import io.agora.agoracore.rte2.pub.bean.AgoraRtePlatform
import io.agora.agoracore.rte2.pub.bean.AgoraRteRole
import io.agora.agoracore.rte2.pub.bean.AgoraRteSceneConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteSceneJoinSnapshotOptions
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamUnbindConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserPageParams
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserPageResponse
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoSourceType
import io.agora.core.common.error.AgoraRteError
import io.agora.rtc2.RtcEngine
import io.agora.rtc2.RtcEngineEx
import io.agora.rtm.RtmConstants.RtmErrorCode
import io.agora.rtm.RtmHub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import sceneserver.SceneServer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch

class SceneTest : RteTestBase() {

    private fun RtcEngineEx.joined(room: String) = connections.values.any { it.channelId == room && it.joined }

    /** Whether [userId]'s signalling client is subscribed to [room], read on the hub's thread. */
    private fun subscribed(userId: String, room: String): Boolean {
        val found = CompletableFuture<Boolean>()
        RtmHub.post { found.complete(RtmHub.clients[userId]?.channels?.contains(room) == true) }
        return found.get()
    }

    @Test
    fun joinLeaveAndRelease() {
        val room = uid("room")
        val userId = uid("host")
        SceneServer.createRoom(room)
        SceneServer.addUser(room, userId, "Host", "host")
        // A stream of the user's, bound to its camera before this join.
        asUser(room, userId, "PUT", "users/$userId/streams/101", """{"videoSourceType":1,"videoState":1,"videoSourceUuid":"camera-1"}""")
        val engine = loggedIn(userId)
        val rtc = RtcEngine.current!!
        val scene = engine.createScene(AgoraRteSceneConfig(room))
        var joinedEvents = 0
        scene.addObserver(object : AgoraRteSceneObserver {
            override fun onJoinSceneSuccess(sceneId: String) { joinedEvents++ }
        })
        // The local user is ready in the join callback: it can unbind the stream.
        val unbind = Result<Any>()
        val join = object : Result<Unit>() {
            override fun onSuccess(res: Unit?) {
                scene.getLocalUser()!!.unbindLocalStream(AgoraRteStreamUnbindConfig("101"), unbind)
                super.onSuccess(res)
            }
        }
        scene.join(options(SceneServer.entry(room, userId)), join)
        join.await()
        unbind.await()
        assertNull(SceneServer.streams(room).single()["videoSourceUuid"])
        await { joinedEvents == 1 }
        // The client's online report comes back as the local user's join, which counts it.
        reportOnline(room, userId)
        await { scene.getAllUserCount() == 1 }
        assertEquals(userId, scene.getLocalUser()?.getLocalUserId())
        assertTrue(rtc.joined(room))
        assertTrue(subscribed(userId, room))
        assertEquals(scene, engine.getScene(room))

        scene.leave()
        await { !rtc.joined(room) && !subscribed(userId, room) }

        // Release leaves every scene the engine made, then frees the media engine.
        val otherUser = uid("host")
        val (other, otherScene) = joined(uid("room"), otherUser)
        val otherRtc = RtcEngine.current!!
        assertTrue(subscribed(otherUser, otherScene.sceneId))
        val released = Result<Any>()
        other.release { released.onSuccess(it) }
        released.await()
        await { !subscribed(otherUser, otherScene.sceneId) }
        assertTrue(otherRtc.destroyed)
        // ...and ends its signalling session: the user is no longer logged in on the hub.
        assertFalse(CompletableFuture<Boolean>().also { on -> RtmHub.post { on.complete(otherUser in RtmHub.clients) } }.get())
    }

    @Test
    fun readsAfterJoin() {
        val room = uid("room")
        val me = uid("host")
        val other = uid("aud")
        SceneServer.createRoom(room, mapOf("theme" to mapOf("color" to "blue")), roomName = "Maths")
        SceneServer.addUser(room, me, "Me", "host", mapOf("note" to mapOf("text" to "mine")))
        // Numbers reach the library as Gson parses JSON: the platform as a Double.
        SceneServer.addUser(room, other, "Other", "audience", mapOf("score" to 3, "platform" to AgoraRtePlatform.android.value.toDouble()))
        seedStream(room, me, "101")
        seedStream(room, other, "202")
        SceneServer.online(room, other)
        val scene = joinAs(room, me)

        val state = SceneServer.entry(room, me).room.roomState
        assertEquals(listOf("Maths", state.startTime, state.createTime), scene.getSceneInfo().run { listOf(sceneName, startTime, createTime) })
        assertEquals(setOf(me, other), scene.getUserList().map { it.userId }.toSet())
        assertEquals(listOf(other), scene.getUserListByRole(AgoraRteRole.AUDIENCE).map { it.userId })
        await { scene.getAllUserCount() == 2 } // once the local user's reported join is applied
        assertEquals(1, scene.getUserCountByRole(AgoraRteRole.HOST))
        assertEquals("Other", scene.getUser(other)?.userName)
        assertEquals(AgoraRtePlatform.android, scene.getUser(other)?.platform)

        assertEquals(listOf("202"), scene.getStreamsByUserId(other)?.map { it.streamId })
        val mine = scene.getStreamByStreamId("101")!!
        assertEquals(me, mine.owner.userId)
        assertEquals(AgoraRteVideoSourceType.CAMERA, mine.videoSourceType)
        assertEquals(AgoraMediaState.Open, mine.audioState)
        assertEquals(2, scene.getStreamList().size)

        assertEquals("blue", scene.getScenePropertiesByKeyPath("theme.color"))
        assertEquals(3L, (scene.getUserPropertiesByKeyPath("score", other) as Number).toLong())
        assertEquals(mapOf("score" to 3L, "platform" to 5L), scene.getUserPropertiesByUserId(other)?.mapValues { (it.value as Number).toLong() })
        assertEquals(mapOf("note" to mapOf("text" to "mine")), scene.getLocalUserPrivateProperties())
        assertEquals("mine", scene.getLocalUserPropertiesByKeyPath("note.text"))

        // Additional sync switched on, the sync layer's users come in its CMDs (which the scene
        // server replacement does not send): a user in both layers is listed once.
        fun cmd(id: Int, data: Any, syncScope: String? = null) = Gson().toJson(mapOf(
            "cmd" to id, "version" to 1, "ts" to System.currentTimeMillis(), "sequence" to 0, "syncScope" to syncScope, "data" to data
        ))
        val recorder = SceneRecorder().also { scene.addObserver(it) }
        RtmHub.publish(room, "scene-server", cmd(27, mapOf("syncScopes" to listOf("additional"))))
        val otherInfo = mapOf("userUuid" to other, "userName" to "Other", "role" to "audience", "type" to 1, "streamUuid" to "",
            "streams" to emptyList<Any>(), "userProperties" to mapOf("score" to 3))
        RtmHub.publish(room, "scene-server", cmd(20, mapOf("total" to 2, "onlineUsers" to listOf(otherInfo), "offlineUsers" to emptyList<Any>()), "additional"))
        await { recorder.all<Any>("joined").isNotEmpty() }
        assertEquals(listOf(me, other).sorted(), scene.getUserList().map { it.userId }.sorted())
        assertEquals(listOf(other), scene.getUserListByRole(AgoraRteRole.AUDIENCE).map { it.userId })
    }

    @Test
    fun fetchUserList() {
        val room = uid("room")
        val (engine, scene) = joined(room)
        repeat(3) { other(room) }
        val page = Result<AgoraRteUserPageResponse>()
        scene.fetchUserList(AgoraRteUserPageParams("audience", 1, 2), page)
        val res = page.await()!!
        assertEquals(3, res.userCount)
        assertEquals(2, res.userList.size)
        assertTrue(res.userList.all { it.role == AgoraRteRole.AUDIENCE })

        // A room the server does not know is refused.
        val unknown = Result<AgoraRteUserPageResponse>()
        engine.createScene(AgoraRteSceneConfig(uid("room"))).fetchUserList(AgoraRteUserPageParams(), unknown)
        assertEquals(
            ErrorCodeManager.getCode(ErrorCodeService.Rte_Server, ErrorCodeModule.Rte_Scene, SceneServer.ROOM_NOT_FOUND),
            unknown.awaitError().code
        )
    }

    @Test
    fun joinFailures() {
        val room = uid("room")
        SceneServer.createRoom(room)
        val failures = mutableListOf<AgoraRteError>()
        val observer = object : AgoraRteSceneObserver {
            override fun onJoinSceneFailure(error: AgoraRteError, sceneId: String) { failures += error }
        }

        // A snapshot without system config names no signalling channel.
        val first = uid("user")
        SceneServer.addUser(room, first, "First", "host")
        val scene = loggedIn(first).createScene(AgoraRteSceneConfig(room)).also { it.addObserver(observer) }
        val entry = SceneServer.entry(room, first)
        val noConfig = Result<Unit>()
        scene.join(options(AgoraEntryRes(entry.room, entry.localUser, entry.remoteUsers, null, entry.syncScopes)), noConfig)
        assertEquals(-1, noConfig.awaitError().code)

        // Logged out, the signalling channel refuses the subscription.
        val second = uid("user")
        SceneServer.addUser(room, second, "Second", "host")
        val engine = loggedIn(second)
        Result<Unit>().also { engine.logout(it) }.await()
        val loggedOut = engine.createScene(AgoraRteSceneConfig(room)).also { it.addObserver(observer) }
        val refused = Result<Unit>()
        loggedOut.join(options(SceneServer.entry(room, second)), refused)
        val error = refused.awaitError()
        assertEquals(ErrorCodeManager.getCode(ErrorCodeService.RTM_SDK, ErrorCodeModule.Rte_Scene, RtmErrorCode.NOT_LOGIN.ordinal), error.code)
        assertFalse(RtcEngine.current!!.joined(room))
        assertEquals(listOf(-1, error.code), failures.map { it.code })
        assertFalse(scene.isJoinSuccess || loggedOut.isJoinSuccess)

        // A leave while the signalling channel waits for its subscription ends the join with a failure.
        val channel = loggedIn().createScene(AgoraRteSceneConfig(room)).rtmClient.createChannelClient(room)
        val hold = CountDownLatch(1)
        RtmHub.post { hold.await() }
        val left = Result<Unit>()
        channel.join(left)
        idle()
        channel.leave(null)
        hold.countDown()
        assertEquals(ErrorCodeManager.getCode(ErrorCodeService.RTM_SDK, ErrorCodeModule.Rte_Engine, RtmErrorCode.getValue(RtmErrorCode.CHANNEL_JOIN_CANCELED)), left.awaitError().code)
    }

    @Test
    fun secondJoin() {
        val room = uid("room")
        val userId = uid("host")
        val (_, scene) = joined(room, userId)
        val rtc = RtcEngine.current!!

        // The media engine refuses a connection already joined; the scene stays joined.
        val again = Result<Unit>()
        scene.join(options(SceneServer.entry(room, userId)), again)
        assertEquals(ErrorCodeManager.getCode(ErrorCodeService.RTC_SDK, ErrorCodeModule.Rte_Scene, 17), again.awaitError().code)
        assertTrue(rtc.joined(room) && subscribed(userId, room))
        assertEquals(userId, scene.getLocalUser()?.getLocalUserId())
        assertEquals(listOf(userId), scene.getUserList().map { it.userId })
        // A rejoin leaves and joins again; the channel keeps its engine handler (screen-capture states).
        val handlers = rtc.handlers.toList()
        Result<Unit>().also { scene.rtcChannelClient!!.rejoin(it) }.await()
        assertEquals(handlers, rtc.handlers.toList())

        scene.leave()
        await { !rtc.joined(room) && !subscribed(userId, room) }
    }

    private fun options(snapshot: AgoraEntryRes) =
        AgoraRteSceneJoinSnapshotOptions(snapshot, timestamp = System.currentTimeMillis())

    private fun joinAs(room: String, userId: String): AgoraRteScene {
        val scene = loggedIn(userId).createScene(AgoraRteSceneConfig(room))
        Result<Unit>().also { scene.join(options(SceneServer.entry(room, userId)), it) }.await()
        reportOnline(room, userId)
        return scene
    }
}
