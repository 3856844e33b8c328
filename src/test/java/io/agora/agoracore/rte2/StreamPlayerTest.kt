/*
 * The joined scene's stream player against the media-engine stand-in: what it asks of the scene's
 * RTC connection for one remote stream, and its refusals.
 */
package io.agora.agoracore.rte2

import android.graphics.BitmapFactory
import android.view.SurfaceView
import android.widget.FrameLayout
import io.agora.agoracore.rte2.internal.bean.AgoraRtcDeviceInfo
import io.agora.agoracore.rte2.internal.bean.AgoraRtcSnapshotInfo
import io.agora.agoracore.rte2.internal.bean.AgoraRteAudioRawData
import io.agora.agoracore.rte2.observer.AgoraRteAudioRawDataOutputObserver
import io.agora.agoracore.rte2.observer.AgoraRteSceneObserver
import io.agora.agoracore.rte2.observer.AgoraRteStreamPlayerObserver
import io.agora.agoracore.rte2.pub.api.AgoraRteEngine
import io.agora.agoracore.rte2.pub.api.AgoraRteStreamPlayer
import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioRawDataConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioRawDataOutputPosition
import io.agora.agoracore.rte2.pub.bean.AgoraRteRemoteAudioStats
import io.agora.agoracore.rte2.pub.bean.AgoraRteSceneConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamLayer
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoRenderConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoStreamType
import io.agora.agoracore.rte2.pub.track.observer.AgoraRteMediaControlObserver
import io.agora.rtc2.Constants.VideoStreamType
import io.agora.rtc2.IAudioFrameObserver
import io.agora.rtc2.IRtcEngineEventHandler
import io.agora.rtc2.RtcEngine
import io.agora.rtc2.RtcEngineEx
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import sceneserver.SceneServer
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tests the scene's stream player over the helpers of RteTestBase. Each test checks what the
 * player wrote into the connection's settings map, canvases and handler, and what the scene server
 * stored.
 */
class StreamPlayerTest : RteTestBase() {
    /** The remote stream the player works on; its id is the remote RTC uid. */
    private val remote = "4242"

    /**
     * Bundles what a test needs from one joined room, in the order the tests destructure it by
     * position.
     */
    private data class Joined(val room: String, val engine: AgoraRteEngine, val connection: RtcEngineEx.Connection, val player: AgoraRteStreamPlayer)

    /**
     * Joins a fresh room named by uid, then takes the RTC connection whose channelId is that room.
     * single throws unless exactly one connection matches, so each call needs a room id of its
     * own.
     */
    private fun joinedPlayer(): Joined {
        val room = uid("room")
        val (engine, scene) = joined(room)
        val connection = RtcEngine.current!!.connections.values.single { it.channelId == room }
        return Joined(room, engine, connection, scene.getStreamPlayer()!!)
    }

    @Test
    fun subscribeRenderAndPlay() {
        val (room, engine, connection, player) = joinedPlayer()
        // The remote stream is another user's stream of the room, as its own client added it.
        seedStream(room, other(room, "host"), remote)
        // Re-reads the server on each call so await can poll it. It yields the remote stream's
        // streamLayer field, and single throws if the stream is absent or listed twice.
        val serverLayer = { SceneServer.streams(room).single { it["streamUuid"] == remote }["streamLayer"] }
        val layers = mutableListOf<Map<String, AgoraRteStreamLayer>>()
        val volumes = mutableListOf<String>()
        player.addObserver(object : AgoraRteStreamPlayerObserver {
            override fun onSubscribeRemoteVideoLayersChanged(streamLayerMap: Map<String, AgoraRteStreamLayer>) { layers += streamLayerMap }
            override fun onRemoteAudioStreamVolumeUpdated(streamId: String, volume: Int, sceneId: String) {
                volumes += "player $streamId $volume $sceneId"
            }
        })
        engine.getMediaControl().addObserver(object : AgoraRteMediaControlObserver {
            override fun onOutputVolumeIndicationUpdated(volume: Int) { volumes += "output $volume" }
            override fun onSystemSelectedSpeakerChanged(speaker: AgoraRtcDeviceInfo) {}
            override fun onSystemSelectedMicrophoneChanged(micro: AgoraRtcDeviceInfo) {}
        })
        // A null return means no error. The connection setting is written at once, but the
        // server's layer updates asynchronously, hence the await.
        assertNull(player.subscribeRemoteVideoStream(remote, AgoraRteStreamLayer.HIGH))
        assertEquals(false, connection.settings["muteRemoteVideoStreamEx/$remote"])
        await { serverLayer() == AgoraRteStreamLayer.HIGH.layer }
        assertEquals(VideoStreamType.VIDEO_STREAM_HIGH, connection.settings["setRemoteVideoStreamTypeEx/$remote"])

        val view = SurfaceView(app)
        // The render binds one remote canvas whose uid is the stream id parsed as an Int (4242),
        // and the stop removes it again.
        assertNull(player.startRenderRemoteVideoStream(remote, AgoraRteVideoStreamType.HIGH, view, AgoraRteVideoRenderConfig()))
        val canvas = connection.remoteCanvases.single()
        assertSame(view, canvas.view)
        assertEquals(remote.toInt(), canvas.uid)
        assertNull(player.stopRenderRemoteVideoStream(view))
        assertTrue(connection.remoteCanvases.isEmpty())
        // A layout gets a SurfaceView of its own; stopping the render on the layout tears it down.
        val layout = FrameLayout(app)
        // For a layout the canvas view is the layout's first child, not the layout itself.
        assertNull(player.startRenderRemoteVideoStream(remote, AgoraRteVideoStreamType.HIGH, layout, AgoraRteVideoRenderConfig()))
        assertSame(layout.getChildAt(0), connection.remoteCanvases.single().view)
        // Once its first frame is shown, the same render again keeps its view in the layout.
        connection.handler!!.onFirstRemoteVideoFrame(remote.toInt(), 640, 360, 0)
        idle()
        val shown = layout.getChildAt(0)
        assertNull(player.startRenderRemoteVideoStream(remote, AgoraRteVideoStreamType.HIGH, layout, AgoraRteVideoRenderConfig()))
        assertSame(shown, layout.getChildAt(0))
        assertNull(player.stopRenderRemoteVideoStream(layout))
        assertTrue(connection.remoteCanvases.isEmpty())
        // Two LOW renders on two distinct views leave two canvases, which the stop by stream id
        // then clears together.
        player.startRenderRemoteVideoStream(remote, AgoraRteVideoStreamType.LOW, SurfaceView(app), AgoraRteVideoRenderConfig())
        player.startRenderRemoteVideoStream(remote, AgoraRteVideoStreamType.LOW, SurfaceView(app), AgoraRteVideoRenderConfig())
        assertEquals(2, connection.remoteCanvases.size)
        assertNull(player.stopRenderRemoteVideoStreamOnAllCanvas(remote))
        assertTrue(connection.remoteCanvases.isEmpty())

        // Overwrites the same setting key that the HIGH subscribe wrote, so the engine now holds
        // LOW for this uid.
        assertNull(player.setRemoteVideoStreamType(remote, AgoraRteVideoStreamType.LOW))
        assertEquals(VideoStreamType.VIDEO_STREAM_LOW, connection.settings["setRemoteVideoStreamTypeEx/$remote"])
        assertNull(player.starPlayRemoteAudioStream(remote))
        assertEquals(false, connection.settings["muteRemoteAudioStreamEx/$remote"])
        // A level of 60 reaches the connection unchanged; refusals shows that 101 is rejected.
        assertNull(player.adjustRemoteAudioStreamVolume(remote, 60))
        assertEquals(60, connection.settings["adjustUserPlaybackSignalVolumeEx/$remote"])
        // The engine reports the remote speaker's volume (0-255) on the scene's connection.
        val speaker = IRtcEngineEventHandler.AudioVolumeInfo().apply { uid = remote.toInt(); volume = 51 }
        // Worked number: 51 of 255 is 20 percent, so both the player's and the media control's
        // observers hear 20.
        connection.handler!!.onAudioVolumeIndication(arrayOf(speaker), 51)
        await { volumes.size == 2 }
        // Compared as a set because the two observers may be called in either order.
        assertEquals(setOf("player $remote 20 $room", "output 20"), volumes.toSet())
        assertNull(player.stopPlayRemoteAudioStream(remote))
        assertEquals(true, connection.settings["muteRemoteAudioStreamEx/$remote"])

        assertNull(player.unsubscribeRemoteVideoStream(remote))
        assertEquals(true, connection.settings["muteRemoteVideoStreamEx/$remote"])
        // One layers callback per change: HIGH on subscribe and an empty map on unsubscribe. The
        // type switch to LOW adds no entry.
        assertEquals(listOf(mapOf(remote to AgoraRteStreamLayer.HIGH), emptyMap()), layers)
        await { serverLayer() == null } // no subscriber left, so the owner publishes no layer
    }

    @Test
    fun remoteRawAudioAndSnapshot() {
        val (room, engine, connection, player) = joinedPlayer()
        // The engine's stats of a remote stream reach scene observers under that stream's id.
        val statsHeard = CopyOnWriteArrayList<String>()
        engine.getScene(room)!!.addObserver(object : AgoraRteSceneObserver {
            override fun onRemoteAudioStatsUpdated(sceneId: String, streamId: String, stats: AgoraRteRemoteAudioStats) {
                statsHeard += "$streamId ${stats.receiveBitrate}"
            }
        })
        // Engine uid 4242 comes back as stream id "4242", and the engine's receivedBitrate is
        // reported as receiveBitrate.
        connection.handler!!.onRemoteAudioStats(IRtcEngineEventHandler.RemoteAudioStats().apply { uid = remote.toInt(); receivedBitrate = 48 })
        await { statsHeard.isNotEmpty() }
        assertEquals(listOf("$remote 48"), statsHeard)
        // The rate and samplesPerChannel come back as the first and last parameters the engine's
        // playback frame format is set with.
        val config = AgoraRteAudioRawDataConfig().apply { sampleRate = 32000; samplesPerChannel = 320 }
        assertNull(player.setAudioRawDataConfig(config, AgoraRteAudioRawDataOutputPosition.BEFOREMIXED))
        // The raw-data observer is registered on the engine, not on the scene's connection, so
        // later frames go straight to it.
        val frames = RtcEngine.current!!.settings["registerAudioFrameObserver"] as IAudioFrameObserver
        // The observed position the engine reads is the numeric value of the chosen output
        // position.
        assertEquals(AgoraRteAudioRawDataOutputPosition.BEFOREMIXED.value, frames.getObservedAudioFramePosition())
        assertEquals(listOf(32000, 1, 0, 320), RtcEngine.current!!.settings["setPlaybackAudioFrameParameters"])

        val heard = mutableListOf<String>()
        val observer = object : AgoraRteAudioRawDataOutputObserver {
            override fun onAudioRawDataBeforeMixed(data: AgoraRteAudioRawData, streamUuid: String, roomUuid: String) {
                heard += "before $roomUuid $streamUuid ${data.sampleRate}"
            }

            override fun onAudioRawDataMixed(roomUuid: String, data: AgoraRteAudioRawData) { heard += "mixed $roomUuid" }
        }
        player.addAudioRawDataObserver(observer)
        // The engine hands frames to the observer the client registered.
        frames.onPlaybackAudioFrameBeforeMixing(room, remote.toInt(), 0, 320, 2, 1, 32000, ByteBuffer.allocateDirect(640), 0, 0, 0, 0)
        frames.onMixedAudioFrame(room, 0, 320, 2, 1, 32000, ByteBuffer.allocateDirect(640), 0, 0)
        // After removal the second mixed frame reaches no observer, so heard ends with a single
        // mixed entry.
        player.removeAudioRawDataObserver(observer)
        frames.onMixedAudioFrame(room, 0, 320, 2, 1, 32000, ByteBuffer.allocateDirect(640), 0, 0)
        assertEquals(listOf("before $room $remote 32000", "mixed $room"), heard)

        // The snapshot is written where asked and reported with its size.
        val file = File(app.cacheDir, "snap-$room.jpg")
        // The snapshot result arrives through a callback; await blocks until it comes and returns
        // the info.
        val snapshot = Result<AgoraRtcSnapshotInfo>()
        player.takeSnapshot(remote, file.path, snapshot)
        val info = snapshot.await()!!
        assertEquals(listOf(remote, file.path), listOf(info.streamUuid, info.filePath))
        val image = BitmapFactory.decodeFile(file.path)
        // Decodes the written file, so the reported width and height are checked against the real
        // image.
        assertEquals(listOf(info.width, info.height), listOf(image.width, image.height))
    }

    /** Without a joined RTC channel, and for values the engine refuses, the player gives errors. */
    @Test
    fun refusals() {
        // A scene that is created but never joined has no RTC channel, so every call below fails
        // with an error.
        val unjoined = loggedIn().createScene(AgoraRteSceneConfig(uid("room"))).getStreamPlayer()!!
        // The same code also comes back for an empty stream id on a joined player below.
        assertEquals(300022001, unjoined.subscribeRemoteVideoStream(remote, AgoraRteStreamLayer.LOW)!!.code)
        assertEquals(300022001, unjoined.starPlayRemoteAudioStream(remote)!!.code)
        val snapshot = Result<AgoraRtcSnapshotInfo>()
        unjoined.takeSnapshot(remote, "/tmp/snap.jpg", snapshot)
        // The snapshot error arrives through the callback rather than as a return value.
        assertEquals(300022001, snapshot.awaitError().code)

        val (_, _, connection, player) = joinedPlayer()
        assertEquals(300022001, player.subscribeRemoteVideoStream("", AgoraRteStreamLayer.LOW)!!.code)
        assertEquals(300022002, player.adjustRemoteAudioStreamVolume(remote, 101)!!.code)
        // A refused level never reaches the connection, so its setting key stays absent and reads
        // as null.
        assertEquals(null, connection.settings["adjustUserPlaybackSignalVolumeEx/$remote"])
    }
}
