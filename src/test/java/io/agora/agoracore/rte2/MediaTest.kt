/*
 * Local media through the engine's media control, against the media-engine stand-in: camera,
 * microphone, screen, loopback and custom tracks, video and audio effects, devices and volume.
 */
package io.agora.agoracore.rte2

import android.view.SurfaceView
import android.widget.FrameLayout
import io.agora.agoracore.rte2.internal.api.AgoraLocalRenderListener
import io.agora.agoracore.rte2.internal.bean.AgoraRtcCameraCaptureParams
import io.agora.agoracore.rte2.internal.bean.AgoraRtcDeviceInfo
import io.agora.agoracore.rte2.internal.bean.AgoraRtcRenderResultType
import io.agora.agoracore.rte2.internal.bean.AgoraRtcRenderSourceType
import io.agora.agoracore.rte2.internal.bean.AgoraRtcScreenCaptureParams
import io.agora.agoracore.rte2.internal.bean.AgoraRteAudioRawData
import io.agora.agoracore.rte2.internal.client.AgoraRtcCanvasHelper
import io.agora.agoracore.rte2.observer.AgoraRteMediaRawDataSimpleObserver
import io.agora.agoracore.rte2.pub.bean.AgoraAudioOutputRouting
import io.agora.agoracore.rte2.pub.bean.AgoraRtcCameraPosition
import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioRawDataConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioRouteMode
import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioSourceType
import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioTrackConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioTrackType
import io.agora.agoracore.rte2.pub.bean.AgoraRteBeautyOptions
import io.agora.agoracore.rte2.pub.bean.AgoraRteCustomAudioInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteEncodedVideoFrameInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteMediaSourceState
import io.agora.agoracore.rte2.pub.bean.AgoraRteMediaSourceState.CLOSE
import io.agora.agoracore.rte2.pub.bean.AgoraRteMediaSourceState.OPEN
import io.agora.agoracore.rte2.pub.bean.AgoraRteScreenCaptureType
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoCodecType
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoRenderConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoSourceType
import io.agora.agoracore.rte2.pub.bean.AgoraRteVirtualBackgroundOptions
import io.agora.agoracore.rte2.pub.bean.AgoraSize
import io.agora.agoracore.rte2.pub.track.api.AgoraRteCustomAudioTrackObserver
import io.agora.agoracore.rte2.pub.track.api.AgoraRteCustomEncodedVideoTrackObserver
import io.agora.agoracore.rte2.pub.track.bean.AgoraRtcAiDenoiseLevel
import io.agora.agoracore.rte2.pub.track.observer.AgoraRteAudioEffectEnhancerObserver
import io.agora.agoracore.rte2.pub.track.observer.AgoraRteCameraTrackObserver
import io.agora.agoracore.rte2.pub.track.observer.AgoraRteInternalMediaControlObserver
import io.agora.agoracore.rte2.pub.track.observer.AgoraRteLoopbackTrackObserver
import io.agora.agoracore.rte2.pub.track.observer.AgoraRteMediaControlObserver
import io.agora.agoracore.rte2.pub.track.observer.AgoraRteMicrophoneTrackObserver
import io.agora.agoracore.rte2.pub.track.observer.AgoraRteScreenVideoTrackObserver
import io.agora.agoracore.rte2.pub.track.utils.AgoraRteSourceType
import io.agora.agoracore.rte2.pub.track.utils.AgoraRteTrackUtils
import io.agora.rtc2.Constants
import io.agora.rtc2.Constants.VideoSourceType.VIDEO_SOURCE_CAMERA_PRIMARY
import io.agora.rtc2.EncodedVideoTrackOptions
import io.agora.rtc2.IAudioFrameObserver
import io.agora.rtc2.IRtcEngineEventHandler
import io.agora.rtc2.RtcEngine
import io.agora.rtc2.audio.AudioTrackConfig
import io.agora.rtc2.video.BeautyOptions
import io.agora.rtc2.video.CameraCapturerConfiguration.CAMERA_DIRECTION
import io.agora.rtc2.video.VirtualBackgroundSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.ByteBuffer

class MediaTest : RteTestBase() {
    /**
     * Lazy, so the engine and its media control are built only in the tests that use them.
     */
    private val media by lazy { engine().getMediaControl() }
    private val rtc get() = RtcEngine.current!!
    private val cameraCapturing get() = rtc.cameraCaptures.containsKey(VIDEO_SOURCE_CAMERA_PRIMARY)

    @Test
    fun cameraCapturePreviewAndSwitch() {
        val camera = media.getCameraVideoTrack()
        val states = mutableListOf<AgoraRteMediaSourceState>()
        val otherStates = mutableListOf<AgoraRteMediaSourceState>()
        // A second camera track, "camera-2", gets an observer too; its list has to stay empty
        // while the default camera changes state.
        for ((track, list) in listOf(camera to states, media.getCameraVideoTrack("camera-2") to otherStates)) {
            track.addObserver(object : AgoraRteCameraTrackObserver {
                override fun onCameraStateUpdated(deviceId: String, state: AgoraRteMediaSourceState) { list += state }
            })
        }
        // The params are stored before start and applied when the capture starts, as the later
        // format check shows.
        assertNull(camera.setCaptureParams(AgoraRtcCameraCaptureParams(AgoraSize(1280, 720), 24)))
        // The preview may start before the capture; its first frame comes once the camera runs.
        val view = SurfaceView(app)
        var firstFrame: List<Int>? = null
        val listener = object : AgoraLocalRenderListener {
            override fun onFirstLocalVideoFrameRendered(streamId: String, width: Int, height: Int) { firstFrame = listOf(width, height) }
        }
        // isMirror true shows up as canvas mirrorMode 1 and as getMirrorState true.
        assertNull(camera.startPreview(view, AgoraRteVideoRenderConfig(isMirror = true), listener))
        idle()
        assertNull(firstFrame)
        assertNull(camera.start())
        val capture = rtc.cameraCaptures.getValue(VIDEO_SOURCE_CAMERA_PRIMARY)
        assertEquals(listOf(1280, 720, 24), capture.captureFormat.run { listOf(width, height, fps) })
        assertEquals(CAMERA_DIRECTION.CAMERA_FRONT, capture.cameraDirection)
        assertEquals(OPEN, camera.state)
        // The first frame's size follows the capture params set earlier, 1280 x 720.
        await { firstFrame != null }
        assertEquals(listOf(1280, 720), firstFrame)
        val canvas = rtc.localCanvases.single()
        assertSame(view, canvas.view)
        assertEquals(listOf(true, 1, true), listOf(rtc.previewing, canvas.mirrorMode, camera.getMirrorState()))
        assertNull(camera.stopPreview(view))
        assertTrue(rtc.localCanvases.isEmpty())
        // A layout gets a SurfaceView of its own; stopping the preview on the layout tears it down.
        val layout = FrameLayout(app)
        assertNull(camera.startPreview(layout, AgoraRteVideoRenderConfig()))
        assertSame(layout.getChildAt(0), rtc.localCanvases.single().view)
        assertNull(camera.stopPreview(layout))
        assertTrue(rtc.localCanvases.isEmpty())

        // Two previews on separate views give two canvases, and stopPreviewOnAllCanvas removes
        // both by device id.
        camera.startPreview(SurfaceView(app), AgoraRteVideoRenderConfig())
        camera.startPreview(SurfaceView(app), AgoraRteVideoRenderConfig())
        assertEquals(2, rtc.localCanvases.size)
        assertNull(camera.stopPreviewOnAllCanvas(camera.deviceId))
        assertTrue(rtc.localCanvases.isEmpty())

        // Switching happens while the camera runs; the BACK position survives stop and start,
        // since the restarted capture faces the rear.
        assertNull(camera.switchPosition())
        assertEquals(AgoraRtcCameraPosition.BACK, camera.position)
        assertNull(camera.stop())
        assertFalse(cameraCapturing)
        camera.start()
        assertEquals(CAMERA_DIRECTION.CAMERA_REAR, rtc.cameraCaptures.getValue(VIDEO_SOURCE_CAMERA_PRIMARY).cameraDirection)
        camera.stop()
        // One entry for each start and stop (OPEN, CLOSE, OPEN, CLOSE); previews add no states.
        assertEquals(listOf(OPEN, CLOSE, OPEN, CLOSE), states)
        assertEquals("another camera's track hears none of it", emptyList<Any>(), otherStates)
        assertEquals(CLOSE, camera.state)
    }

    /** A test capture and a normal capture share the camera: it closes only when both have stopped. */
    @Test
    fun cameraTestAndCaptureShareTheDevice() {
        val camera = media.getCameraVideoTrack()
        // startTest both previews and captures, so the camera is taken without start.
        assertNull(camera.startTest())
        assertTrue(rtc.previewing && cameraCapturing)
        // start followed by stop does not end the capture while the test still holds the camera.
        assertNull(camera.start())
        assertNull(camera.stop())
        assertTrue("the test still holds the camera", cameraCapturing)
        assertNull(camera.stopTest())
        assertFalse(cameraCapturing)

        camera.start()
        camera.startTest()
        assertNull(camera.stopTest())
        assertTrue("the capture still holds the camera", cameraCapturing)
        assertEquals(OPEN, camera.state)
        camera.stop()
        assertFalse(cameraCapturing)
        assertEquals(CLOSE, camera.state)
    }

    @Test
    fun microphoneAndRawAudio() {
        val mic = media.getMicrophoneAudioTrack()
        val states = mutableListOf<AgoraRteMediaSourceState>()
        mic.addObserver(object : AgoraRteMicrophoneTrackObserver {
            override fun onMicStateUpdated(deviceId: String, state: AgoraRteMediaSourceState) { states += state }
        })
        assertFalse(rtc.localAudioEnabled)
        assertNull(mic.start())
        assertTrue(rtc.localAudioEnabled)
        assertEquals(OPEN, mic.state)

        // The recording-frame call gets an extra 0 between channels and samples, while the
        // mixed-frame call gets just the three values.
        mic.setAudioRawDataConfig(AgoraRteAudioRawDataConfig().apply { sampleRate = 16000; channels = 2; samplesPerChannel = 160 })
        assertEquals(listOf(16000, 2, 0, 160), rtc.settings["setRecordingAudioFrameParameters"])
        assertEquals(listOf(16000, 2, 160), rtc.settings["setMixedAudioFrameParameters"])
        val recorded = mutableListOf<AgoraRteAudioRawData>()
        val observer = object : AgoraRteMediaRawDataSimpleObserver() {
            override fun onAudioRawDataRecorded(data: AgoraRteAudioRawData) { recorded += data }
        }
        mic.addAudioRawDataObserver(observer)
        // The engine hands recorded frames to the observer the client registered.
        val frames = rtc.settings["registerAudioFrameObserver"] as IAudioFrameObserver
        assertEquals(15, frames.getObservedAudioFramePosition())
        // 640 bytes is 160 samples per channel times 2 channels times 2 bytes.
        frames.onRecordAudioFrame(null, 0, 160, 2, 2, 16000, ByteBuffer.allocateDirect(640), 0, 0)
        mic.removeAudioRawDataObserver(observer)
        // After the observer is removed, this second frame is not delivered, so recorded holds a
        // single entry.
        frames.onRecordAudioFrame(null, 0, 160, 2, 2, 16000, ByteBuffer.allocateDirect(640), 0, 0)
        assertEquals(listOf(16000, 2, 160), recorded.single().run { listOf(sampleRate, channels, samplesPerChannel) })

        assertNull(mic.stop())
        assertFalse(rtc.localAudioEnabled)
        assertEquals(listOf(OPEN, CLOSE), states)
        assertEquals(CLOSE, mic.state)
    }

    /** With keep-recording set, a stopped track leaves the microphone recording until the setting is cleared. */
    @Test
    fun microphoneKeepRecording() {
        val engine = engine()
        val mic = engine.getMediaControl().getMicrophoneAudioTrack()
        // The parameter arrives as JSON text in a list under "rtc"; turning keep-recording on
        // enables local audio at once, although the track is still CLOSE.
        engine.setParameters(mapOf("rtc" to arrayListOf("{\"rtc.microphone.keep.recording\":true}")))
        assertTrue(rtc.localAudioEnabled)
        assertEquals(CLOSE, mic.state)
        assertNull(mic.start())
        assertEquals(OPEN, mic.state)
        assertNull(mic.stop())
        assertEquals(CLOSE, mic.state)
        assertTrue(rtc.localAudioEnabled)
        // Clearing the setting turns local audio off and leaves the recording device test set to
        // false.
        engine.setParameters(mapOf("rtc" to arrayListOf("{\"rtc.microphone.keep.recording\":false}")))
        assertFalse(rtc.localAudioEnabled)
        assertEquals(false, rtc.settings["recordingDeviceTest"])
    }

    @Test
    fun screenAndLoopback() {
        val screen = media.getScreenTrack()
        val loopback = media.getLoopbackTrack()
        val screenStates = mutableListOf<AgoraRteMediaSourceState>()
        val loopbackStates = mutableListOf<AgoraRteMediaSourceState>()
        val internalStates = mutableListOf<Any>()
        media.addInternalMediaControlObserver(object : AgoraRteInternalMediaControlObserver {
            override fun onTrackVideoStateUpdated(sourceId: String, sourceType: AgoraRteVideoSourceType, state: AgoraRteMediaSourceState) { internalStates += sourceType to state }
            override fun onTrackAudioStateUpdated(sourceId: String, sourceType: AgoraRteAudioSourceType, state: AgoraRteMediaSourceState) {}
        })
        screen.addObserver(object : AgoraRteScreenVideoTrackObserver {
            override fun onScreenCaptureStateUpdated(sourceId: String, state: AgoraRteMediaSourceState) { screenStates += state }
        })
        loopback.addObserver(object : AgoraRteLoopbackTrackObserver {
            override fun onLoopbackRecordingStateUpdated(deviceId: String, state: AgoraRteMediaSourceState) { loopbackStates += state }
        })
        assertTrue(screen.isCapabilitySupported(app))
        // Loopback audio rides on a screen capture: without one the engine refuses (-8).
        assertEquals(300033008, loopback.start()!!.code)

        // The first four values become the capture's width, height, frame rate and bitrate, and
        // the audio scenario switches to game streaming until stop sets it to 5.
        assertNull(screen.start(AgoraRteScreenCaptureType.SCREEN, AgoraRtcScreenCaptureParams(AgoraSize(1920, 1080), 10, 2000, true)))
        assertEquals(listOf(1920, 1080, 10, 2000), rtc.screenCapture!!.videoCaptureParameters.run { listOf(width, height, framerate, bitrate) })
        assertEquals(Constants.AUDIO_SCENARIO_GAME_STREAMING, rtc.settings["setAudioScenario"])
        await { screen.state == OPEN }
        // Cleared so that only the states from this start and stop are compared.
        loopbackStates.clear()
        assertNull(loopback.start())
        // Loopback start turns on audio capture in the running screen capture, and stop turns it
        // off again.
        assertEquals(listOf(true, OPEN), listOf(rtc.screenCapture!!.captureAudio, loopback.state))
        assertNull(loopback.stop())
        assertEquals(listOf(false, CLOSE), listOf(rtc.screenCapture!!.captureAudio, loopback.state))
        assertEquals(listOf(OPEN, CLOSE), loopbackStates)

        assertNull(screen.stop())
        assertNull(rtc.screenCapture)
        assertEquals(5, rtc.settings["setAudioScenario"])
        await { screen.state == CLOSE }
        // Started without params, the track takes those of its last start.
        assertNull(screen.start(AgoraRteScreenCaptureType.SCREEN))
        assertEquals(1920, rtc.screenCapture!!.videoCaptureParameters.width)
        await { screen.state == OPEN }
        screen.stop()
        await { screen.state == CLOSE }
        assertEquals(listOf(OPEN, CLOSE, OPEN, CLOSE), screenStates)
        // The capture's audio ends with it.
        assertEquals(listOf(CLOSE, CLOSE), listOf(loopback.state, loopbackStates.last()))
        // The internal observer hears every screen state, tagged SCREEN, in step with the track's
        // own observer.
        assertEquals(screenStates.map { AgoraRteVideoSourceType.SCREEN to it }, internalStates)
    }

    /** No engine path binds through the canvas helper: unbinding a source its canvas left keeps the new pairing. */
    @Test
    fun canvasHelperUnbindOfAnEarlierSource() {
        val helper = AgoraRtcCanvasHelper()
        helper.bind("canvas", "s1", AgoraRtcRenderSourceType.remoteStream)
        helper.bind("canvas", "s2", AgoraRtcRenderSourceType.remoteStream)
        helper.unbind("s1")
        // Binding s2 again reports none: the unbind of s1 left the canvas paired with s2.
        assertEquals(AgoraRtcRenderResultType.none, helper.bind("canvas", "s2", AgoraRtcRenderSourceType.remoteStream))
    }

    @Test
    fun customAudioTrack() {
        // DIRECT becomes the engine's direct track type, and enableLocalPlayback false passes into
        // the engine's AudioTrackConfig.
        val track = media.createCustomAudioTrack(AgoraRteAudioTrackConfig(AgoraRteAudioTrackType.DIRECT, enableLocalPlayback = false))
        val engineTrack = rtc.customAudioTracks.values.single()
        assertEquals(Constants.AudioTrackType.AUDIO_TRACK_DIRECT, engineTrack.type)
        assertFalse((engineTrack.config as AudioTrackConfig).enableLocalPlayback)
        assertSame(track, media.getCustomAudioTrack(track.sourceId))
        // A source id with hyphens of its own comes back whole from the composed key.
        assertEquals("a-b", AgoraRteTrackUtils.getTrackId(AgoraRteTrackUtils.generateSourceId(AgoraRteSourceType.CUSTOM_AUDIO, "42", "a-b")))
        val states = mutableListOf<AgoraRteMediaSourceState>()
        track.addObserver(object : AgoraRteCustomAudioTrackObserver {
            override fun onCustomAudioTrackStateUpdated(sourceId: String, config: AgoraRteAudioTrackConfig, state: AgoraRteMediaSourceState) {
                states += state
            }
        })
        assertNull(track.start())
        // 320 bytes is 10 ms of 16 kHz mono 16-bit audio: 160 samples times 2 bytes.
        assertNull(track.sendAudioFrame(ByteBuffer.allocateDirect(320), AgoraRteCustomAudioInfo(16000, 1)))
        assertEquals(1, engineTrack.framesPushed)
        assertNull(track.stop())
        assertEquals(listOf(OPEN, CLOSE), states)
    }

    @Test
    fun customEncodedVideoTrack() {
        val track = media.createCustomEncodedVideoTrack(AgoraRteVideoCodecType.H264)
        val engineTrack = rtc.customVideoTracks.values.single()
        // The engine track's options carry the codec's numeric value.
        assertEquals(AgoraRteVideoCodecType.H264.value, (engineTrack.config as EncodedVideoTrackOptions).codecType)
        assertSame(track, media.getCustomEncodedVideoTrack(track.sourceId))
        val states = mutableListOf<AgoraRteMediaSourceState>()
        track.addObserver(object : AgoraRteCustomEncodedVideoTrackObserver {
            override fun onCustomEncodedVideoTrackStateUpdated(sourceId: String, codecType: AgoraRteVideoCodecType, state: AgoraRteMediaSourceState) {
                states += state
            }
        })
        assertNull(track.start())
        val info = AgoraRteEncodedVideoFrameInfo(AgoraRteVideoCodecType.H264, 640, 360, 15)
        assertNull(track.sendEncodedFrame(ByteBuffer.allocateDirect(1024), true, info))
        assertNull(track.sendEncodedFrame(ByteBuffer.allocateDirect(256), false, info))
        assertEquals(2, engineTrack.framesPushed)
        assertNull(track.stop())
        assertEquals(listOf(OPEN, CLOSE), states)
    }

    /** Bad frames are refused; release destroys the engine tracks and forgets them. */
    @Test
    fun customTrackRulesAndRelease() {
        val audio = media.createCustomAudioTrack(AgoraRteAudioTrackConfig())
        val video = media.createCustomEncodedVideoTrack(AgoraRteVideoCodecType.VP8)
        val videoInfo = AgoraRteEncodedVideoFrameInfo(AgoraRteVideoCodecType.VP8, 320, 180, 15)
        // Heap buffers throw IllegalStateException, whereas a format the track refuses (3
        // channels) or an empty buffer returns an error value.
        assertThrows(IllegalStateException::class.java) { audio.sendAudioFrame(ByteBuffer.allocate(320), AgoraRteCustomAudioInfo(16000, 1)) }
        assertThrows(IllegalStateException::class.java) { video.sendEncodedFrame(ByteBuffer.allocate(64), true, videoInfo) }
        assertEquals(300000002, audio.sendAudioFrame(ByteBuffer.allocateDirect(320), AgoraRteCustomAudioInfo(16000, 3))!!.code)
        assertEquals(300000002, video.sendEncodedFrame(ByteBuffer.allocateDirect(0), true, videoInfo)!!.code)

        // Release destroys both engine tracks, and the media control forgets their source ids.
        media.release(null)
        assertTrue(rtc.customAudioTracks.isEmpty() && rtc.customVideoTracks.isEmpty())
        assertNull(media.getCustomAudioTrack(audio.sourceId))
        assertNull(media.getCustomEncodedVideoTrack(video.sourceId))
        // A track object still held after release returns an error value when it sends.
        assertEquals(300022001, video.sendEncodedFrame(ByteBuffer.allocateDirect(64), true, videoInfo)!!.code)
    }

    @Test
    fun videoEffects() {
        val effects = media.getVideoEffectEnhancer()
        // Both effects need a device score of 65 or more.
        rtc.deviceScore = 64
        assertFalse(effects.checkSatisfyBeautyRequirements() || effects.checkSatisfyVirtualBackgroundRequirements())
        rtc.deviceScore = 65
        assertTrue(effects.checkSatisfyBeautyRequirements() && effects.checkSatisfyVirtualBackgroundRequirements())
        // Each recorded entry is a list of the enabled flag followed by the options object.
        val beauty = { (rtc.settings["setBeautyEffectOptions"] as List<*>).let { listOf(it[0], (it[1] as BeautyOptions).smoothnessLevel) } }
        // Setting options applies them with enabled false; enableBeauty then reuses the stored
        // options.
        assertNull(effects.setBeautyOptions(AgoraRteBeautyOptions().apply { smoothnessLevel = 0.9f }))
        assertEquals(listOf(false, 0.9f), beauty())
        assertNull(effects.enableBeauty())
        assertEquals(listOf(true, 0.9f), beauty())

        val background = {
            val (enabled, source) = rtc.settings["enableVirtualBackground"] as List<*>
            (source as VirtualBackgroundSource).let { listOf(enabled, it.backgroundSourceType, it.source, it.color) }
        }
        // The options are stored, and enable applies them with source type 2, the path and the
        // color.
        assertNull(effects.setVirtualBackgroundOptions(AgoraRteVirtualBackgroundOptions().apply { source = "/bg.png"; color = 0x00ff00 }))
        assertNull(effects.enableVirtualBackground())
        assertEquals(listOf(true, 2, "/bg.png", 0x00ff00), background())
        // Disabling passes the stored options again, so only the flag changes.
        assertNull(effects.disableVirtualBackground())
        assertNull(effects.disableBeauty())
        assertEquals(listOf(false, 2, "/bg.png", 0x00ff00), background())
        assertEquals(listOf(false, 0.9f), beauty())
    }

    @Test
    fun audioEffects() {
        val effects = media.getAudioEffectEnhancer()
        val events = mutableListOf<Any>()
        effects.addObserver(object : AgoraRteAudioEffectEnhancerObserver {
            override fun onEchoCancellationUpdated(enable: Boolean) { events += "echo:$enable" }
            override fun onAGCUpdated(enable: Boolean) { events += "agc:$enable" }
            override fun onAiDenoiseLevelUpdated(level: AgoraRtcAiDenoiseLevel) { events += level }
        })
        assertEquals(0, effects.enableAGC())
        assertTrue(effects.aGCEnable)
        assertEquals(0, effects.enableAEC())
        assertTrue(effects.aECEnable)
        // Disabling echo cancellation clears aECEnable too; enableAEC fires no observer event,
        // since the event list has only echo:false.
        assertEquals(0, effects.disableEchoCancellation())
        assertFalse(effects.getEchoCancellationEnable() || effects.aECEnable)

        // Setting HIGH records "true" and "110" as the two engine parameters; NONE sets the first
        // back to "false" and clears aNSEnable.
        assertEquals(0, effects.setAiDenoiseLevel(AgoraRtcAiDenoiseLevel.HIGH))
        assertEquals(AgoraRtcAiDenoiseLevel.HIGH, effects.getAiDenoiseLevel())
        assertEquals(listOf("true", "110"), listOf(rtc.parameters["che.audio.sf.enabled"], rtc.parameters["che.audio.sf.statNsOverDrive"]))
        effects.setAiDenoiseLevel(AgoraRtcAiDenoiseLevel.NONE)
        assertEquals("false", rtc.parameters["che.audio.sf.enabled"])
        assertFalse(effects.aNSEnable)
        assertEquals(0, effects.disableAGC())
        assertFalse(effects.aGCEnable)
        assertEquals(listOf("agc:true", "echo:false", AgoraRtcAiDenoiseLevel.HIGH, AgoraRtcAiDenoiseLevel.NONE, "agc:false"), events)
    }

    @Test
    fun devicesVolumeAndRouting() {
        assertEquals(listOf("camera-1"), media.getCameraList().map { it.deviceId })
        assertEquals(listOf("mic-1"), media.getMicrophoneList().map { it.deviceId })
        assertEquals(listOf("screen-1", "loopback-1"), listOf(media.getScreenInfo().deviceId, media.getLoopbackInfo().deviceId))
        assertEquals("mic-1", media.getSystemSelectedMicrophone()!!.deviceId)

        media.enableAudioVolumeIndication(300, 3)
        assertEquals(300, rtc.settings["enableAudioVolumeIndication"])
        var micVolume: List<Any>? = null
        media.getMicrophoneAudioTrack().addObserver(object : AgoraRteMicrophoneTrackObserver {
            override fun onAudioVolumeIndicationUpdated(deviceId: String, volume: Int, totalVolume: Int) {
                micVolume = listOf(deviceId, volume, totalVolume)
            }
        })
        // The engine reports the local speaker (uid 0) on a 0-255 scale; the track gives 0-100.
        val local = IRtcEngineEventHandler.AudioVolumeInfo().apply { uid = 0; volume = 255 }
        rtc.handlers.forEach { it.onAudioVolumeIndication(arrayOf(local), 200) }
        await { micVolume != null }
        assertEquals(listOf("mic-1", 100, 200), micVolume)
        // Both volume calls set the same playback signal volume, so the later 80 replaces the 50.
        assertNull(media.adjustPlaybackAudioVolume(50))
        assertEquals(50, rtc.playbackSignalVolume)
        assertNull(media.adjustOutputVolume(80))
        assertEquals(80, rtc.playbackSignalVolume)
        // Out of the engine's range: mapped under the media control module (invalid argument, -2).
        assertEquals(300030002, media.adjustPlaybackAudioVolume(401)!!.code)
        assertEquals(300030002, media.adjustOutputVolume(-1)!!.code)
        assertEquals(80, rtc.playbackSignalVolume)

        val routes = mutableListOf<AgoraAudioOutputRouting>()
        media.addObserver(object : AgoraRteMediaControlObserver {
            override fun onAudioRouteUpdated(state: AgoraAudioOutputRouting) { routes += state }
            override fun onSystemSelectedSpeakerChanged(speaker: AgoraRtcDeviceInfo) {}
            override fun onSystemSelectedMicrophoneChanged(micro: AgoraRtcDeviceInfo) {}
        })
        // The engine starts on the speakerphone, as init asks.
        assertTrue(media.isSpeakerEnabled)
        assertEquals(AgoraAudioOutputRouting.SPEAKER, media.getAudioOutputRouting())
        // Turning the speaker off routes audio to the earpiece; the observer hears the change
        // asynchronously, hence the await.
        assertNull(media.setEnableSpeaker(false))
        assertFalse(media.isSpeakerEnabled)
        await { routes.lastOrNull() == AgoraAudioOutputRouting.EARPIECE }
        assertEquals(AgoraAudioOutputRouting.EARPIECE, media.getAudioOutputRouting())
        // Asking for headset mode changes the output routing to HEADSET, which the observer also
        // receives asynchronously.
        assertNull(media.setAudioRouteMode(AgoraRteAudioRouteMode.HEADSET))
        await { routes.lastOrNull() == AgoraAudioOutputRouting.HEADSET }
        assertEquals(AgoraAudioOutputRouting.HEADSET, media.getAudioOutputRouting())
    }
}
