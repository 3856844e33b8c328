/*
 * The two examples in example/, each on an RtcEngineEx of the media-engine stand-in: create, join,
 * push frames, leave and release, and the argument checks they make.
 */
package io.agora.agoracore.rte2

import io.agora.agoracore.rte2.example.AgoraCustomAudio
import io.agora.agoracore.rte2.example.AgoraCustomEncodedVideo
import io.agora.agoracore.rte2.internal.bean.AgoraRteCodecSize
import io.agora.rtc2.Constants
import io.agora.rtc2.RtcEngine
import io.agora.rtc2.RtcEngineConfig
import io.agora.rtc2.RtcEngineEx
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.ByteBuffer

class ExamplesTest : RteTestBase() {
    /**
     * Each test gets its own class instance under JUnit, so this lazy engine is created on first
     * use in every test and cast to the Ex variant the examples require.
     */
    private val rtc by lazy { RtcEngine.create(RtcEngineConfig().apply { mContext = app; mAppId = APP_ID }) as RtcEngineEx }

    @After
    fun destroyEngine() = RtcEngine.destroy()

    @Test
    fun customAudio() {
        val audio = AgoraCustomAudio(rtc, 48000, 2, trackType = Constants.AudioTrackType.AUDIO_TRACK_DIRECT)
        // The engine keeps custom tracks keyed by the id the example reports; getValue throws here
        // if the constructor made no engine track.
        val track = rtc.customAudioTracks.getValue(audio.trackId)
        // The Result works as a latch: join hands it on, and await blocks until the join callback
        // has fired.
        val joined = Result<Any?>()
        assertEquals(0, audio.join("token", "audio-channel", 7, joined))
        joined.await()
        // Connections are keyed "channel/uid", so joining with uid 7 is found under
        // "audio-channel/7".
        val connection = rtc.connections.getValue("audio-channel/7")
        connection.options.run {
            assertEquals(Constants.CLIENT_ROLE_BROADCASTER, clientRoleType)
            assertEquals(true, publishCustomAudioTrack)
            assertEquals(audio.trackId, publishCustomAudioTrackId)
            assertEquals(false, publishMicrophoneTrack)
        }
        // 10 ms of 48 kHz stereo 16-bit PCM.
        assertEquals(1920, AgoraCustomAudio.pcmFrameBytes(48000, 2))
        // 48000 Hz over 10 ms is 480 samples, times 2 channels times 2 bytes, which gives 1920; a
        // byte array and a direct buffer both succeed with null, and each counts as one frame on
        // the engine track.
        assertNull(audio.pushPcmFrame(ByteArray(1920)))
        assertNull(audio.pushPcmFrame(ByteBuffer.allocateDirect(1920)))
        assertEquals(2, track.framesPushed)
        assertEquals(0, audio.updatePublishCustomAudioTrack(false))
        assertEquals(false, connection.options.publishCustomAudioTrack)

        assertEquals(0, audio.leave())
        assertFalse(connection.joined)
        audio.release()
        assertTrue(rtc.customAudioTracks.isEmpty())
        // After release a push reports an error value instead of throwing, while leave reports -1.
        assertEquals(300022001, audio.pushPcmFrame(ByteArray(1920))!!.code)
        assertEquals(-1, audio.leave())
    }

    @Test
    fun customEncodedVideo() {
        val video = AgoraCustomEncodedVideo(rtc, 2)
        val track = rtc.customVideoTracks.getValue(video.trackId)
        val joined = Result<Any?>()
        assertEquals(0, video.join("token", "video-channel", 8, joined))
        joined.await()
        val connection = rtc.connections.getValue("video-channel/8")
        assertEquals(true, connection.options.publishEncodedVideoTrack)
        assertEquals(video.trackId, connection.options.customVideoTrackId)

        val size = AgoraRteCodecSize(640, 360, 15)
        // A key frame and then a delta frame, both direct buffers; null means accepted, and each
        // counts one frame.
        assertNull(video.pushVideoCodecFrame(ByteBuffer.allocateDirect(2048), true, size))
        assertNull(video.pushVideoCodecFrame(ByteBuffer.allocateDirect(512), false, size))
        assertEquals(2, track.framesPushed)
        assertEquals(0, video.updatePublishEncodedVideoTrack(false))
        assertEquals(false, connection.options.publishEncodedVideoTrack)

        assertEquals(0, video.leave())
        assertFalse(connection.joined)
        video.release()
        assertTrue(rtc.customVideoTracks.isEmpty())
        assertEquals(300022001, video.pushVideoCodecFrame(ByteBuffer.allocateDirect(512), true, size)!!.code)
    }

    /** A format the examples do not take is refused before any engine track is made. */
    @Test
    fun argumentChecks() {
        // Bad formats throw from the constructor, and the next assertion shows that no engine
        // track is left behind.
        assertThrows(IllegalArgumentException::class.java) { AgoraCustomAudio(rtc, sampleRate = 22050) }
        assertThrows(IllegalArgumentException::class.java) { AgoraCustomAudio(rtc, channels = 3) }
        assertTrue(rtc.customAudioTracks.isEmpty())
        // pcmFrameBytes checks its arguments itself, rejecting a zero duration and a rate of
        // 11025.
        assertThrows(IllegalArgumentException::class.java) { AgoraCustomAudio.pcmFrameBytes(16000, 1, durationMs = 0) }
        assertThrows(IllegalArgumentException::class.java) { AgoraCustomAudio.pcmFrameBytes(11025, 1) }

        val audio = AgoraCustomAudio(rtc)
        // An empty direct buffer comes back as an error value, but a heap ByteBuffer throws,
        // unlike the ByteArray overload used in customAudio.
        assertEquals(300022002, audio.pushPcmFrame(ByteBuffer.allocateDirect(0))!!.code)
        assertThrows(IllegalArgumentException::class.java) { audio.pushPcmFrame(ByteBuffer.allocate(320)) }
        // Changing the publish flag before any join fails with -1.
        assertEquals(-1, audio.updatePublishCustomAudioTrack(true))
        val video = AgoraCustomEncodedVideo(rtc, 2)
        // A null buffer on the video side returns the same error value as an empty audio buffer.
        assertEquals(300022002, video.pushVideoCodecFrame(null, true, AgoraRteCodecSize(640, 360, 15))!!.code)
        assertEquals(-1, video.leave())

        // Without an engine track, join is refused.
        audio.release()
        // Join after release throws IllegalStateException, whereas push after release only returns
        // an error value.
        assertThrows(IllegalStateException::class.java) { audio.join("token", "c", 1, null) }
    }
}
