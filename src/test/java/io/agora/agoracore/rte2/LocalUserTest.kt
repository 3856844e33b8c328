/*
 * The local user's changes from a joined scene, against the scene server replacement and the
 * media-engine stand-in: scene and user properties, local streams and their RTC publishing,
 * device state sync, and the online and connection synchronizers.
 */
package io.agora.agoracore.rte2

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import io.agora.agoracore.rte2.internal.AgoraRtcChannelPublishTagAudioItem
import io.agora.agoracore.rte2.internal.AgoraRtcPublishStreamCoordinator
import io.agora.agoracore.rte2.internal.AgoraRtcStreamPublishPool
import io.agora.agoracore.rte2.internal.api.AgoraRtcStreamPublishPoolObserver
import io.agora.agoracore.rte2.internal.bean.AgoraRtcStreamPublishItem
import io.agora.agoracore.rte2.observer.AgoraRteSceneObserver
import io.agora.agoracore.rte2.pub.api.AgoraRteScene
import io.agora.agoracore.rte2.pub.bean.AgoraMediaState
import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioSourceType
import io.agora.agoracore.rte2.pub.bean.AgoraRteLocalStreamCreateConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteMediaSourceState
import io.agora.agoracore.rte2.pub.bean.AgoraRtePublishStreamInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteScenePropertiesDeletedEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteScenePropertiesUpdatedEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteScreenCaptureType
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamBindConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamPrivilegeOperation.HAS_PRIVILEGE
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamPrivilegeOperation.NO_CHANGE
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamPrivilegeOperation.NO_PRIVILEGE
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamPublishPrivilege
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamType
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamUnbindConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteUpdateStreamPrivilege
import io.agora.agoracore.rte2.pub.bean.AgoraRteUpdateStreamPrivilegeScope
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserPropertiesUpdatedEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoCodecType
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoEncoderConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoSourceType
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoStreamType
import io.agora.agoracore.rte2.pub.bean.AgoraSize
import io.agora.core.common.http.bean.HttpBaseRes
import io.agora.rtc2.Constants
import io.agora.rtc2.RtcConnection
import io.agora.rtc2.RtcEngine
import io.agora.rtc2.video.VideoEncoderConfiguration
import io.agora.rtm.LinkStateEvent
import io.agora.rtm.RtmConstants.RtmLinkState
import io.agora.rtm.RtmConstants.RtmLinkStateChangeReason
import io.agora.rtm.RtmHub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import sceneserver.SceneServer
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

class LocalUserTest : RteTestBase() {
    /**
     * Base that the client adds to scene-server error numbers; the refusal tests compare against
     * serverCode plus the server's own code.
     */
    private val serverCode = 200000000

    /**
     * Both helpers run the call with a fresh Result and block: ok returns the success value,
     * refused returns the code of the error the callback delivered.
     */
    private fun <T> ok(call: (Result<T>) -> Unit): T? = Result<T>().also(call).await()
    private fun <T> refused(call: (Result<T>) -> Unit): Int = Result<T>().also(call).awaitError().code

    /**
     * The !! assumes the scene has been joined; calling it on a scene without a local user throws.
     */
    private val AgoraRteScene.me get() = getLocalUser()!!
    private fun AgoraRteScene.myStreams() = getStreamsByUserId(me.getLocalUserId()).orEmpty()
    /**
     * single throws when the server holds zero streams, or more than one, with that uuid.
     */
    private fun stream(room: String, id: String) = SceneServer.streams(room).single { it["streamUuid"] == id }

    /** Adds one stream of the local user and waits until its CMD has reached the scene. */
    private fun AgoraRteScene.addStream(config: AgoraRteLocalStreamCreateConfig): AgoraRteStreamInfo {
        // Snapshot the ids first, so the new stream can be told apart once the scene's copy
        // updates; the final single assumes exactly one new id appears.
        val before = myStreams().map { it.streamId }
        ok<Any> { me.addLocalStreams(listOf(config), it) }
        await { myStreams().any { it.streamId !in before } }
        return myStreams().single { it.streamId !in before }
    }

    private fun connection(room: String, streamId: String) = RtcEngine.current!!.connections["$room/$streamId"]!!

    /** Runs the main looper with its clock moving on, so the synchronizers' delayed reports fire. */
    private fun awaitWithClock(done: () -> Boolean) = await(8000) {
        // Every poll moves the Robolectric main looper's clock on by 500 ms and runs the tasks
        // that fall due, inside an 8000 ms wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        done()
    }

    @Test
    fun scenePropertiesUpdatedAndDeleted() {
        val room = uid("room")
        SceneServer.createRoom(room, mapOf("topic" to "art", "board" to mapOf("size" to "A4")))
        val (_, scene) = joined(room)
        val updated = CopyOnWriteArrayList<AgoraRteScenePropertiesUpdatedEvent>()
        val before = CopyOnWriteArrayList<Map<String, Any>?>()
        val deleted = CopyOnWriteArrayList<AgoraRteScenePropertiesDeletedEvent>()
        scene.addObserver(object : AgoraRteSceneObserver {
            override fun onScenePropertiesUpdated(sceneId: String, event: AgoraRteScenePropertiesUpdatedEvent, lastSceneProperties: Map<String, Any>?) {
                updated += event
                before += lastSceneProperties
            }

            override fun onScenePropertiesDeleted(event: AgoraRteScenePropertiesDeletedEvent, sceneId: String) {
                deleted += event
            }
        })

        val cause = mapOf("cmd" to 7, "data" to mapOf("why" to "start"))
        // A dotted key path merges into the nested board map rather than replacing it, and "topic"
        // is overwritten, as the server's properties on the next line show.
        ok<HttpBaseRes<Any>> { scene.me.updateSceneProperties(mapOf("board.color" to "red", "topic" to "math"), cause, it) }
        assertEquals(mapOf("board" to mapOf("size" to "A4", "color" to "red"), "topic" to "math"), SceneServer.roomProperties(room))
        await { updated.isNotEmpty() }
        assertEquals("red", scene.getScenePropertiesByKeyPath("board.color"))
        assertEquals(mapOf("why" to "start"), updated.single().cause)
        assertEquals(7, updated.single().causeCMD)
        // the properties from before the change, the nested map included
        assertEquals(mapOf("topic" to "art", "board" to mapOf("size" to "A4")), before.single())

        // Deleting the dotted path removes only color and keeps board's size.
        ok<HttpBaseRes<Any>> { scene.me.deleteSceneProperties(listOf("board.color"), emptyMap(), it) }
        assertEquals(mapOf("board" to mapOf("size" to "A4"), "topic" to "math"), SceneServer.roomProperties(room))
        await { deleted.isNotEmpty() }
        assertEquals(listOf("board.color"), deleted.single().changedKeyPaths)
        assertNull(scene.getScenePropertiesByKeyPath("board.color"))
        assertEquals("math", scene.getScenePropertiesByKeyPath("topic"))
    }

    @Test
    fun userPropertiesOfLocalAndOtherUser() {
        val room = uid("room")
        val (_, host) = joined(room)
        val me = host.me.getLocalUserId()
        val other = other(room)
        val seen = CopyOnWriteArrayList<AgoraRteUserPropertiesUpdatedEvent>()
        host.addObserver(object : AgoraRteSceneObserver {
            override fun onUserPropertiesUpdated(event: AgoraRteUserPropertiesUpdatedEvent, sceneId: String) {
                seen += event
            }
        })

        // Increments add up on the server, 2 + 3 = 5, and it stores the sum as a Long; that is why
        // the scene-side check compares through Number.
        ok<HttpBaseRes<Any>> { host.me.updateIncrementUserProperties(mapOf("score" to 2), callback = it) }
        ok<HttpBaseRes<Any>> { host.me.updateIncrementUserProperties(mapOf("score" to 3), callback = it) }
        assertEquals(mapOf("score" to 5L), SceneServer.userProperties(room, me))
        await { (host.getLocalUserPropertiesByKeyPath("score") as? Number)?.toInt() == 5 }

        // The fourth argument targets another user; the event reports that user as modified and
        // the local user as operator, with the cause's cmd carried as causeCMD.
        ok<HttpBaseRes<Any>> { host.me.updateUserProperties(mapOf("hand" to "up"), mapOf("cmd" to 3, "data" to mapOf("why" to "ask")), other, it) }
        assertEquals(mapOf("hand" to "up"), SceneServer.userProperties(room, other))
        await { host.getUserPropertiesByKeyPath("hand", other) == "up" }
        assertEquals(other, seen.last().modifiedUser?.userId)
        assertEquals(me, seen.last().operatorUser?.userId) // the caller of the change
        assertEquals(3, seen.last().causeCMD)
    }

    @Test
    fun localStreamIsPublishedUpdatedAndRemovedOnRtc() {
        val room = uid("room")
        val (engine, scene) = joined(room)
        // The camera and microphone run before the stream is added, so the stream is created with
        // their device ids and the connection publishes both.
        val camera = engine.getMediaControl().getCameraVideoTrack().apply { start() }
        val mic = engine.getMediaControl().getMicrophoneAudioTrack().apply { start() }
        val added = CopyOnWriteArrayList<AgoraRteStreamEvent>()
        val removed = CopyOnWriteArrayList<AgoraRteStreamEvent>()
        scene.addObserver(object : AgoraRteSceneObserver {
            override fun onStreamsAdded(events: List<AgoraRteStreamEvent>, sceneId: String) {
                added += events
            }

            override fun onStreamsRemoved(events: List<AgoraRteStreamEvent>, sceneId: String) {
                removed += events
            }
        })

        val stream = scene.addStream(AgoraRteLocalStreamCreateConfig("main", AgoraRteStreamType.BOTH).apply {
            videoSourceId = camera.deviceId
            audioSourceId = mic.deviceId
        })
        assertEquals(stream.streamId, added.single().modifiedStream.streamId)
        assertEquals(scene.me.getLocalUserId(), stream(room, stream.streamId)["owner"])
        val rtc = connection(room, stream.streamId)
        // The publish flags are set on the connection asynchronously, so the test waits for them.
        await { rtc.options.publishCameraTrack == true && rtc.options.publishMicrophoneTrack == true }
        assertEquals(Constants.CLIENT_ROLE_BROADCASTER, rtc.options.clientRoleType)

        ok<Any> {
            // Video goes to NO_PRIVILEGE and audio to NO_CHANGE: the server then holds videoState
            // 0 and audioState 1, and the connection stops publishing the camera.
            scene.me.updatePublishPrivilegeOfStreams(
                mapOf(stream.streamId to AgoraRteUpdateStreamPrivilege(NO_PRIVILEGE, NO_CHANGE)), it
            )
        }
        assertEquals(0, stream(room, stream.streamId)["videoState"])
        assertEquals(1, stream(room, stream.streamId)["audioState"])
        await { scene.getStreamByStreamId(stream.streamId)?.videoState == AgoraMediaState.Off }
        assertEquals(false, rtc.options.publishCameraTrack)

        scene.me.setVideoEncoderConfig(stream.streamId, AgoraRteVideoEncoderConfig().apply {
            dimensions = AgoraSize(320, 240)
            frameRate = 7
        }, AgoraRteVideoStreamType.HIGH)
        val encoder = rtc.settings["setVideoEncoderConfigurationEx"] as VideoEncoderConfiguration
        assertEquals(320, encoder.dimensions.width)
        assertEquals(7, encoder.frameRate)
        // A config kept for this stream alone (no caller keeps one yet) leaves the shared defaults as they were.
        val publisher = scene.rtcChannelClient!!.getStreamPublisher()!!
        val own = AgoraRteVideoEncoderConfig()
        // With isOnlySetVideoConfig false, the config is kept for this stream and is the very
        // instance read back, while the engine's shared dual-stream default stays a different
        // object.
        publisher.setVideoEncoderConfig(stream.streamId, own, AgoraRteVideoStreamType.HIGH, isOnlySetVideoConfig = false)
        assertSame(own, publisher.getVideoStreamConfig(stream.streamId, true).highVideoEncoderConfig)
        assertNotSame(own, engine.config.dualCameraVideoStreamConfig.highVideoEncoderConfig)

        ok<Any> { scene.me.removeStreams(listOf(stream.streamId), it) }
        assertEquals(emptyList<Any>(), SceneServer.streams(room))
        await { removed.isNotEmpty() && scene.myStreams().isEmpty() }
        // Once its stream is removed, the connection drops back to audience and mutes local audio.
        assertEquals(Constants.CLIENT_ROLE_AUDIENCE, rtc.options.clientRoleType)
        assertEquals(true, rtc.settings["muteLocalAudioStreamEx"])
    }

    /**
     * The publishing rules below the channel client, run directly: nothing calls updateVideoSource
     * yet, and a source has a waiting tag only when a second channel of the engine wants it.
     */
    @Test
    fun publishPoolAndCoordinatorRules() {
        // A pool for a single connection; the observer below records the option updates it sends
        // and marks items as joined.
        val pool = AgoraRtcStreamPublishPool(RtcConnection("room", 1), 0)
        val sent = mutableListOf<String>()
        pool.addObserver(object : AgoraRtcStreamPublishPoolObserver {
            override fun onConnectionJoinChannel(item: AgoraRtcStreamPublishItem) { item.connectionIsJoin = true }
            override fun onUpdateChannelOptions(item: AgoraRtcStreamPublishItem) {
                sent += item.mediaOption!!.run { "camera $publishCameraTrack encoded $publishEncodedVideoTrack" }
            }
        })
        // A joined second connection gets its changed state; an encoded source's state goes to its encoded track.
        pool.publishVideo("t", "2", "cam", AgoraRteVideoSourceType.CAMERA, AgoraRteMediaSourceState.OPEN, null)
        pool.publishVideo("t", "2", "cam", AgoraRteVideoSourceType.CAMERA, AgoraRteMediaSourceState.CLOSE, null)
        pool.publishVideo("t", "3", "5", AgoraRteVideoSourceType.CAMERA, AgoraRteMediaSourceState.OPEN, AgoraRteVideoCodecType.H264)
        pool.updateVideoSource("5", AgoraRteVideoSourceType.CAMERA, AgoraRteMediaSourceState.CLOSE, null)
        assertEquals(listOf("camera false encoded null", "camera null encoded false"), sent)

        // A waiting audio tag that goes away hands the source to nobody: its holder keeps it.
        val coordinator = AgoraRtcPublishStreamCoordinator()
        // Every tag that mic() builds has the same values apart from its channel, so all of them
        // want the same source.
        fun mic(channel: String) = AgoraRtcChannelPublishTagAudioItem(channel, null, "1", "mic", AgoraRteAudioSourceType.MIC, null)
        // Channel "a" gets the source first; "b" asks for the same source and has to wait.
        assertTrue(coordinator.checkIfExecutePublishStreamWithAddAudioTag(mic("a")).shouldExecuteCurrent)
        assertFalse(coordinator.checkIfExecutePublishStreamWithAddAudioTag(mic("b")).shouldExecuteCurrent)
        // Removing b's waiting tag resumes no other tag.
        assertNull(coordinator.checkIfExecutePublishStreamWithRemoveAudioTag("b", "1").resumeTag)
        // A leaving channel's tags leave together: only another channel's waiting tag is handed back.
        coordinator.checkIfExecutePublishStreamWithAddAudioTag(mic("a").copy(type = AgoraRteAudioSourceType.LOOPBACK))
        coordinator.checkIfExecutePublishStreamWithAddAudioTag(mic("c"))
        assertEquals(listOf("c"), coordinator.leaveChannel("a").second.map { it.channelId })
    }

    @Test
    fun sourcesBoundAndUnboundSideBySide() {
        val room = uid("room")
        val (_, scene) = joined(room)
        // The stream is created without source ids, so the bindings below are the only ones it
        // gets.
        val id = scene.addStream(AgoraRteLocalStreamCreateConfig("main", AgoraRteStreamType.BOTH)).streamId

        // A bind sets both source uuids on the server record, and the scene's stream picks them up
        // once the update arrives.
        ok<Any> { scene.me.bindLocalStreams(listOf(AgoraRteStreamBindConfig(id, "camera-1", "mic-1")), it) }
        assertEquals("camera-1", stream(room, id)["videoSourceUuid"])
        assertEquals("mic-1", stream(room, id)["audioSourceUuid"])
        await { scene.getStreamByStreamId(id)?.audioSourceId == "mic-1" }

        // video = true with audio = false clears only the video binding.
        ok<Any> { scene.me.unbindLocalStream(AgoraRteStreamUnbindConfig(id, video = true, audio = false), it) }
        assertNull(stream(room, id)["videoSourceUuid"])
        assertEquals("mic-1", stream(room, id)["audioSourceUuid"])
        await { scene.getStreamByStreamId(id)?.videoSourceId == null }

        // With the default unbind config, the remaining audio binding is cleared as well.
        ok<Any> { scene.me.unbindLocalStream(AgoraRteStreamUnbindConfig(id), it) }
        assertNull(stream(room, id)["audioSourceUuid"])
        await { scene.getStreamByStreamId(id)?.audioSourceId == null }
    }

    @Test
    fun publishPrivilegeByListAndByRoleScope() {
        val room = uid("room")
        val (_, host) = joined(room)
        val hostStream = host.addStream(AgoraRteLocalStreamCreateConfig("h", AgoraRteStreamType.BOTH)).streamId
        val guestStream = "303"
        // The seeded stream belongs to another user and goes straight onto the server, so only the
        // role-scoped update reaches it.
        seedStream(room, other(room), guestStream)
        fun states(id: String) = stream(room, id).let { it["videoState"] to it["audioState"] }

        // A per-stream privilege of type AUDIO leaves video at 0 and audio at 1.
        ok<Any> { host.me.updatePublishPrivilegeOfStreams(listOf(AgoraRteStreamPublishPrivilege(hostStream, AgoraRteStreamType.AUDIO)), it) }
        assertEquals(0 to 1, states(hostStream))

        // With targetRoleIsInclude true, only the audience's streams change: the guest's drop to 0
        // to 0 and the host's stay as they were.
        val guests = AgoraRteUpdateStreamPrivilegeScope(targetRoleType = listOf("audience"), targetRoleIsInclude = true)
        ok<Any> { host.me.updatePublishPrivilegeOfStreams(AgoraRteUpdateStreamPrivilege(NO_PRIVILEGE, NO_PRIVILEGE), guests, it) }
        assertEquals(0 to 0, states(guestStream))
        assertEquals(0 to 1, states(hostStream))
        await { host.getStreamByStreamId(guestStream)?.streamType == AgoraRteStreamType.NONE }

        // Without the include flag the same role list is excluded, so only the host's stream
        // regains video (1 to 1) and the guest's stays closed.
        val allButGuests = AgoraRteUpdateStreamPrivilegeScope(targetRoleType = listOf("audience"))
        ok<Any> { host.me.updatePublishPrivilegeOfStreams(AgoraRteUpdateStreamPrivilege(HAS_PRIVILEGE, NO_CHANGE), allButGuests, it) }
        assertEquals(1 to 1, states(hostStream))
        assertEquals(0 to 0, states(guestStream))
        await { host.getStreamByStreamId(hostStream)?.streamType == AgoraRteStreamType.BOTH }
    }

    @Test
    fun preparedTokenJoinsScreenStreamAndWithdrawnTokenDoesNot() {
        val room = uid("room")
        val (engine, scene) = joined(room)
        val screen = engine.getMediaControl().getScreenTrack()
        screen.start(AgoraRteScreenCaptureType.SCREEN)
        // A video-only screen stream; its connection cannot join until a publish token has been
        // prepared for it.
        val id = scene.addStream(AgoraRteLocalStreamCreateConfig(
            "share", AgoraRteStreamType.VIDEO, AgoraRteVideoSourceType.SCREEN, AgoraRteAudioSourceType.NONE
        ).apply { videoSourceId = screen.sourceId }).streamId
        val rtc = connection(room, id)
        assertFalse(rtc.joined) // no token yet

        // Preparing publish info with a token makes the connection join with that token and
        // publish the screen capture.
        scene.me.prepareToPublishStream(id, AgoraRtePublishStreamInfo(screen.sourceId, id, "token-1"))
        await { rtc.joined }
        assertEquals("token-1", rtc.token)
        assertEquals(true, rtc.options.publishScreenCaptureVideo)

        fun video(op: AgoraRteStreamPublishPrivilege) = ok<Any> { scene.me.updatePublishPrivilegeOfStreams(listOf(op), it) }
        // Taking the stream's privilege to NONE makes its connection leave.
        video(AgoraRteStreamPublishPrivilege(id, AgoraRteStreamType.NONE))
        await { !rtc.joined }
        // Once the prepared info is withdrawn, restoring video opens the stream in the scene, but
        // the connection stays out because it holds no token.
        scene.me.removePreparePublishStream(id)
        video(AgoraRteStreamPublishPrivilege(id, AgoraRteStreamType.VIDEO))
        await { scene.getStreamByStreamId(id)?.videoState == AgoraMediaState.Open }
        assertFalse(rtc.joined)

        // A fresh prepare rejoins with the new token.
        scene.me.prepareToPublishStream(id, AgoraRtePublishStreamInfo(screen.sourceId, id, "token-2"))
        await { rtc.joined }
        assertEquals("token-2", rtc.token)
    }

    @Test
    fun deviceStateOfStreamFollowsLocalTrack() {
        val room = uid("room")
        val (engine, scene) = joined(room)
        val camera = engine.getMediaControl().getCameraVideoTrack().apply { start() }
        val stream = scene.addStream(AgoraRteLocalStreamCreateConfig("main", AgoraRteStreamType.VIDEO).apply {
            videoSourceId = camera.deviceId
        })
        // On the server 1 stands for an open video source and 0 for a closed one, matching OPEN
        // and CLOSE in the scene.
        await { stream(room, stream.streamId)["videoSourceState"] == 1 }
        await { scene.getStreamByStreamId(stream.streamId)?.videoSourceState == AgoraRteMediaSourceState.OPEN }

        camera.stop()
        await { stream(room, stream.streamId)["videoSourceState"] == 0 }
        await { scene.getStreamByStreamId(stream.streamId)?.videoSourceState == AgoraRteMediaSourceState.CLOSE }
    }

    @Test
    fun networkReturnSendsMicStateThatMainStreamLacks() {
        val room = uid("room")
        val (engine, scene) = joined(room)
        engine.getMediaControl().getMicrophoneAudioTrack().start()
        // A stream without an audio source: the track check on add leaves its audio state alone.
        val id = scene.addStream(AgoraRteLocalStreamCreateConfig(
            "main", AgoraRteStreamType.VIDEO, AgoraRteVideoSourceType.CAMERA, AgoraRteAudioSourceType.NONE
        )).streamId
        // The sleep and idle give the asynchronous check on add time to run; the server's audio
        // source state stays 0 even though the microphone is running.
        Thread.sleep(300)
        idle()
        assertEquals(0, stream(room, id)["audioSourceState"])
        // The camera opens and its state reaches the server, but the CMD is lost: the scene's
        // stream still has the camera closed, so camera and microphone both differ from it.
        SceneServer.withholdNext(room)
        engine.getMediaControl().getCameraVideoTrack().start()
        await { stream(room, id)["videoSourceState"] == 1 }
        assertEquals(AgoraRteMediaSourceState.CLOSE, scene.getStreamByStreamId(id)?.videoSourceState)

        // The connectivity broadcast starts the resync, which sends the microphone's open state
        // that the main stream lacks.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        await { stream(room, id)["audioSourceState"] == 1 }
        await { scene.getStreamByStreamId(id)?.audioSourceState == AgoraRteMediaSourceState.OPEN }
    }

    @Test
    fun onlineSynchronizerReportsUserBackOnline() {
        val room = uid("room")
        val user = uid("user")
        joined(room, user)
        // Twice: the second time the report scheduled at join is spent.
        repeat(2) {
            // The server marks the user offline, and the online synchronizer has to report the
            // user back once the clock has moved on.
            SceneServer.removeUser(room, user)
            assertFalse(SceneServer.isOnline(room, user))
            awaitWithClock { SceneServer.isOnline(room, user) }
        }
    }

    @Test
    fun reconnectResyncsOnlineStateLostMeanwhile() {
        val room = uid("room")
        val user = uid("user")
        joined(room, user)
        // A first drop, seen by the client, spends the report scheduled at join.
        SceneServer.removeUser(room, user)
        awaitWithClock { SceneServer.isOnline(room, user) }

        // The server takes the user offline while the link is down: its CMD never arrives.
        SceneServer.withholdNext(room)
        SceneServer.removeUser(room, user)
        // The RTM client registered for this user; posting CONNECTING and then CONNECTED with
        // AUTO_RECONNECT plays a reconnect through its listener.
        val rtm = RtmHub.clients[user]!!
        RtmHub.post { rtm.listener!!.onLinkStateEvent(LinkStateEvent(RtmLinkState.CONNECTING, RtmLinkStateChangeReason.AUTO_RECONNECT)) }
        RtmHub.post { rtm.listener!!.onLinkStateEvent(LinkStateEvent(RtmLinkState.CONNECTED, RtmLinkStateChangeReason.AUTO_RECONNECT)) }
        // The user comes back online even though the offline CMD was withheld, which shows that
        // the reconnect itself makes the client resync.
        awaitWithClock { SceneServer.isOnline(room, user) }
    }

    @Test
    fun serverRefusalsComeBackAsComposedCodes() {
        val room = uid("room")
        val (_, scene) = joined(room)
        val me = scene.me
        val unknownStream = serverCode + SceneServer.STREAM_NOT_FOUND
        // "404" is a stream id the server has never had.
        assertEquals(unknownStream, refused<Any> { me.removeStreams(listOf("404"), it) })
        // "ghost" is not a user of the room, so the server refuses with its user-not-found code.
        assertEquals(serverCode + SceneServer.USER_NOT_FOUND, refused<HttpBaseRes<Any>> {
            me.updateUserProperties(mapOf("a" to 1), null, "ghost", it)
        })
        // Nothing to send: refused at once with the Undefined code.
        assertEquals(serverCode + 1, refused<Any> { me.addLocalStreams(emptyList(), it) })
    }

    @Test
    fun unbindKeepsBindingWhenRefusedAndSkipsUnboundStreams() {
        val room = uid("room")
        val (_, scene) = joined(room)
        val me = scene.me
        val id = scene.addStream(AgoraRteLocalStreamCreateConfig("main", AgoraRteStreamType.BOTH)).streamId
        // Bind, then remove the stream: the local binding record outlives the server's stream.
        ok<Any> { me.bindLocalStreams(listOf(AgoraRteStreamBindConfig(id, "camera-1", "mic-1")), it) }
        ok<Any> { me.removeStreams(listOf(id), it) }

        // The server no longer knows the stream: the unbind is refused and the binding put back,
        // so a second try asks the server again.
        val unknownStream = serverCode + SceneServer.STREAM_NOT_FOUND
        // Run twice: if the binding were not restored after the first refusal, the second unbind
        // would succeed without asking the server.
        repeat(2) {
            assertEquals(unknownStream, refused<Any> { me.unbindLocalStream(AgoraRteStreamUnbindConfig(id), it) })
        }
        // A stream never bound here has nothing to undo: success without a request.
        ok<Any> { me.unbindLocalStream(AgoraRteStreamUnbindConfig("404"), it) }
    }
}
