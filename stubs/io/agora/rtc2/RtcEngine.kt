/*
 * Stand-in for the media engine itself. It renders, captures and sends nothing: each call is taken
 * (0) or refused with a negative code (-2 invalid argument, -7 engine destroyed, -8 wrong state,
 * -17 connection already joined), what the project sets is kept in the public fields below, and
 * the callbacks that follow from a call reach the event handlers on the engine's own event thread,
 * in call order. Connection events (join, leave, role) go to the handler given to joinChannelEx;
 * local capture and audio-route events go to the config's handler and those added by addHandler.
 */
package io.agora.rtc2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.google.gson.JsonParser
import io.agora.rtc2.Constants.VideoSourceType
import io.agora.rtc2.audio.AudioTrackConfig
import io.agora.rtc2.internal.EncryptionConfig
import io.agora.rtc2.proxy.LocalAccessPointConfiguration
import io.agora.rtc2.video.BeautyOptions
import io.agora.rtc2.video.CameraCapturerConfiguration
import io.agora.rtc2.video.EncodedVideoFrameInfo
import io.agora.rtc2.video.IVideoFrameObserver
import io.agora.rtc2.video.SegmentationProperty
import io.agora.rtc2.video.VideoCanvas
import io.agora.rtc2.video.VideoEncoderConfiguration
import io.agora.rtc2.video.VirtualBackgroundSource
import java.io.File
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs

abstract class RtcEngine {
    companion object {
        /** The engine made by the last create, until destroy; tests read what it kept here. */
        @Volatile
        var current: RtcEngineEx? = null
            private set

        /** Each call makes a new engine; an empty app id throws, as the engine's create does. */
        @Synchronized
        fun create(config: RtcEngineConfig): RtcEngine {
            require(!config.mAppId.isNullOrEmpty()) { "appId is empty" }
            return RtcEngineEx(config).also { current = it }
        }

        fun create(context: Context?, appId: String?, handler: IRtcEngineEventHandler?): RtcEngine =
            create(RtcEngineConfig().apply { mContext = context; mAppId = appId; mEventHandler = handler })

        /** Destroys the current engine: later calls on it answer -7 and its engine-wide handlers are dropped. */
        @Synchronized
        fun destroy() {
            current?.destroy()
            current = null
        }

        fun getErrorDescription(error: Int): String = when (abs(error)) {
            0 -> "no error"
            1 -> "general failure"
            2 -> "invalid argument"
            7 -> "engine not initialized"
            8 -> "invalid state"
            17 -> "join channel rejected"
            else -> "error ${abs(error)}"
        }

        fun getSdkVersion() = "stand-in"
    }
}

open class RtcEngineEx internal constructor(config: RtcEngineConfig) : RtcEngine() {

    /** What the engine keeps for one channel and local uid, under the key "channelId/uid". */
    class Connection(val channelId: String, val uid: Int) {
        @Volatile var joined = false
        var token: String? = null
        var handler: IRtcEngineEventHandler? = null
        /** The join options with every later update merged in. */
        var options = ChannelMediaOptions()
        val remoteCanvases = CopyOnWriteArrayList<VideoCanvas>()
        /** Kept as [RtcEngineEx.settings] are, for the calls on this connection. */
        val settings = ConcurrentHashMap<String, Any>()
    }

    /** A custom track handed out by create, with the number of frames pushed into it. */
    class CustomTrack(val type: Constants.AudioTrackType?, val config: Any) {
        @Volatile var framesPushed = 0
    }

    val handlers = CopyOnWriteArrayList(listOfNotNull(config.mEventHandler))
    val connections = ConcurrentHashMap<String, Connection>()
    /** Every key set through setParameters, with its value as text (objects as JSON). */
    val parameters = ConcurrentHashMap<String, String>()
    /**
     * The settings that the engine only keeps: the name of the call (with "/uid" for a remote
     * user) to its argument, or to the list of its arguments; e.g. "setAudioScenario" to 5,
     * "muteRemoteAudioStreamEx/123" to true, "enableEncryptionEx" to the EncryptionConfig or false.
     */
    val settings = ConcurrentHashMap<String, Any>()
    val localCanvases = CopyOnWriteArrayList<VideoCanvas>()
    val customAudioTracks = ConcurrentHashMap<Int, CustomTrack>()
    val customVideoTracks = ConcurrentHashMap<Int, CustomTrack>()
    /** Capturing cameras with the configuration they were started with. */
    val cameraCaptures = ConcurrentHashMap<VideoSourceType, CameraCapturerConfiguration>()
    /** Non-null while the screen is captured. */
    @Volatile var screenCapture: ScreenCaptureParameters? = null
    @Volatile var previewing = false
    @Volatile var localAudioEnabled = true
    @Volatile var playbackSignalVolume = 100
    /** -1 follows the default route; else 0 headset with mic, 1 earpiece, 2 headset, 3 speakerphone... */
    @Volatile var audioRoute = -1
    @Volatile var defaultToSpeakerphone = false
    @Volatile var callId = ""
    /** The device's score out of 100, as queryDeviceScore answers it. */
    @Volatile var deviceScore = 90
    @Volatile var destroyed = false

    private val events = Executors.newSingleThreadExecutor { Thread(it, "rtc-stand-in-events").apply { isDaemon = true } }
    private val nextTrackId = AtomicInteger(1)

    private inline fun op(block: () -> Int): Int = synchronized(this) {
        if (destroyed) ERR_NOT_INITIALIZED else block()
    }

    /** Keeps [value] under [name]; a null value is an invalid argument. */
    private fun keep(name: String, value: Any?, into: MutableMap<String, Any> = settings): Int = op {
        into[name] = value ?: return@op ERR_INVALID_ARGUMENT; OK
    }

    private fun post(block: () -> Unit) = events.execute {
        try { block() } catch (t: Throwable) { t.printStackTrace() }
    }

    /** Delivers to the engine-wide handlers registered when the event runs. */
    private fun toEngine(block: IRtcEngineEventHandler.() -> Unit) = post { handlers.forEach(block) }

    private fun key(c: RtcConnection?) = c?.channelId?.takeIf { it.isNotEmpty() }?.let { "$it/${c.localUid}" }

    private fun conn(c: RtcConnection?) =
        key(c)?.let { k -> connections.getOrPut(k) { Connection(c!!.channelId!!, c.localUid) } }

    private fun place(list: MutableList<VideoCanvas>, canvas: VideoCanvas) {
        when (canvas.setupMode) {
            VideoCanvas.VIEW_SETUP_MODE_REMOVE ->
                list.removeAll { it === canvas || (canvas.view != null && it.view === canvas.view) }
            VideoCanvas.VIEW_SETUP_MODE_ADD -> if (list.none { it === canvas }) list.add(canvas)
            else -> {
                list.removeAll { it.uid == canvas.uid }
                if (canvas.view != null) list.add(canvas)
            }
        }
    }

    internal fun destroy() = synchronized(this) {
        destroyed = true
        connections.values.forEach { it.joined = false }
        handlers.clear()
        events.shutdown()
    }

    // Handlers and observers

    fun addHandler(handler: IRtcEngineEventHandler?) {
        if (handler != null && handler !in handlers) handlers.add(handler)
    }

    fun removeHandler(handler: IRtcEngineEventHandler?) {
        handlers.remove(handler)
    }

    fun removeHandlerEx(handler: IRtcEngineEventHandler?, connection: RtcConnection?): Int = op {
        connections[key(connection) ?: return@op ERR_INVALID_ARGUMENT]?.let { if (it.handler === handler) it.handler = null }
        OK
    }

    /** Kept, never called: nothing is captured or played. */
    fun registerAudioFrameObserver(observer: IAudioFrameObserver?) = keep("registerAudioFrameObserver", observer)

    fun registerVideoFrameObserver(observer: IVideoFrameObserver?) = keep("registerVideoFrameObserver", observer)

    // Engine settings

    fun setParameters(json: String?): Int = op {
        val obj = try { JsonParser.parseString(json ?: "").asJsonObject } catch (e: Exception) { return@op ERR_INVALID_ARGUMENT }
        obj.entrySet().forEach { (k, v) -> parameters[k] = if (v.isJsonPrimitive) v.asString else v.toString() }
        OK
    }

    /** The value last set for [key], or null. */
    fun getParameters(key: String?): String? = if (destroyed) null else parameters[key]

    fun setLogFile(filePath: String?) = keep("setLogFile", filePath)

    /** 0 none, 1 UDP, 2 TCP. */
    fun setCloudProxy(proxyType: Int) = keep("setCloudProxy", proxyType.takeIf { it in 0..2 })

    fun setLocalAccessPoint(config: LocalAccessPointConfiguration?) = keep("setLocalAccessPoint", config)

    fun enableAudio() = keep("enableAudio", true)

    fun enableVideo() = keep("enableVideo", true)

    fun setAudioProfile(profile: Int) = keep("setAudioProfile", profile)

    fun setAudioProfile(profile: Int, scenario: Int) = keep("setAudioProfile", profile).also { setAudioScenario(scenario) }

    fun setAudioScenario(scenario: Int) = keep("setAudioScenario", scenario)

    fun setChannelProfile(profile: Int) = keep("setChannelProfile", profile)

    fun setVideoScenario(scenario: Constants.VideoScenario?) = keep("setVideoScenario", scenario)

    fun setRemoteSubscribeFallbackOption(option: Constants.StreamFallbackOptions?) = keep("setRemoteSubscribeFallbackOption", option)

    fun setDualStreamMode(mode: Constants.SimulcastStreamMode?) = keep("setDualStreamMode", mode)

    fun setVideoEncoderConfiguration(config: VideoEncoderConfiguration?) = keep("setVideoEncoderConfiguration", config)

    fun setRemoteVideoStreamType(uid: Int, streamType: Constants.VideoStreamType?) = keep("setRemoteVideoStreamType/$uid", streamType)

    fun enableAudioVolumeIndication(interval: Int, smooth: Int, reportVad: Boolean) = keep("enableAudioVolumeIndication", interval)

    fun setRecordingAudioFrameParameters(sampleRate: Int, channel: Int, mode: Int, samplesPerCall: Int) =
        keep("setRecordingAudioFrameParameters", listOf(sampleRate, channel, mode, samplesPerCall).takeIf { channel in 1..2 })

    fun setMixedAudioFrameParameters(sampleRate: Int, channel: Int, samplesPerCall: Int) =
        keep("setMixedAudioFrameParameters", listOf(sampleRate, channel, samplesPerCall).takeIf { channel in 1..2 })

    fun setPlaybackAudioFrameParameters(sampleRate: Int, channel: Int, mode: Int, samplesPerCall: Int) =
        keep("setPlaybackAudioFrameParameters", listOf(sampleRate, channel, mode, samplesPerCall).takeIf { channel in 1..2 })

    fun setBeautyEffectOptions(enabled: Boolean, options: BeautyOptions?) = keep("setBeautyEffectOptions", listOf(enabled, options))

    fun enableVirtualBackground(enabled: Boolean, source: VirtualBackgroundSource?, segproperty: SegmentationProperty?) =
        keep("enableVirtualBackground", listOf(enabled, source))

    fun setExtensionProperty(provider: String?, extension: String?, key: String?, value: String?) =
        keep("setExtensionProperty/$provider/$extension/$key", value)

    fun queryDeviceScore(): Int = op { deviceScore }

    fun adjustPlaybackSignalVolume(volume: Int): Int = op {
        if (volume !in 0..400) return@op ERR_INVALID_ARGUMENT
        playbackSignalVolume = volume; OK
    }

    private val currentRoute get() = if (audioRoute >= 0) audioRoute else if (defaultToSpeakerphone) ROUTE_SPEAKERPHONE else ROUTE_EARPIECE

    /** Applies [change]; a change of the route in use is reported by onAudioRouteChanged. */
    private inline fun changeRoute(change: () -> Unit): Int {
        val before = currentRoute
        change()
        val after = currentRoute
        if (after != before) toEngine { onAudioRouteChanged(after) }
        return OK
    }

    fun setDefaultAudioRoutetoSpeakerphone(speaker: Boolean): Int = op { changeRoute { defaultToSpeakerphone = speaker } }

    fun setEnableSpeakerphone(enabled: Boolean): Int = op { changeRoute { audioRoute = if (enabled) ROUTE_SPEAKERPHONE else ROUTE_EARPIECE } }

    fun setRouteInCommunicationMode(route: Int): Int = op {
        if (route !in -1..6) return@op ERR_INVALID_ARGUMENT
        changeRoute { audioRoute = route }
    }

    fun isSpeakerphoneEnabled() = currentRoute == ROUTE_SPEAKERPHONE

    // Local capture

    fun setupLocalVideo(canvas: VideoCanvas?): Int = op { place(localCanvases, canvas ?: return@op ERR_INVALID_ARGUMENT); OK }

    fun setCameraCapturerConfiguration(config: CameraCapturerConfiguration?) = keep("setCameraCapturerConfiguration", config)

    /** With a camera capturing, each start of the preview reports a first local frame. */
    fun startPreview(): Int = op {
        previewing = true
        cameraCaptures.forEach { (source, config) -> firstLocalFrame(source, config) }
        OK
    }

    private fun firstLocalFrame(source: VideoSourceType, config: CameraCapturerConfiguration) =
        toEngine { onFirstLocalVideoFrame(source, config.captureFormat.width, config.captureFormat.height, 0) }

    /** Reports the source capturing (state 1), then a first frame if the preview is on. */
    fun startCameraCapture(source: VideoSourceType?, config: CameraCapturerConfiguration?): Int = op {
        if (source == null) return@op ERR_INVALID_ARGUMENT
        val used = config ?: settings["setCameraCapturerConfiguration"] as? CameraCapturerConfiguration
            ?: CameraCapturerConfiguration(CameraCapturerConfiguration.CaptureFormat())
        if (cameraCaptures.put(source, used) == null) {
            toEngine { onLocalVideoStateChanged(source, LOCAL_STATE_CAPTURING, 0) }
            if (previewing) firstLocalFrame(source, used)
        }
        OK
    }

    /** Reports the source stopped (state 0) if it was capturing. */
    fun stopCameraCapture(source: VideoSourceType?): Int = op {
        if (cameraCaptures.remove(source ?: return@op ERR_INVALID_ARGUMENT) != null) {
            toEngine { onLocalVideoStateChanged(source, LOCAL_STATE_STOPPED, 0) }
        }
        OK
    }

    /** The camera being off does not stop a switch. */
    fun switchCamera(): Int = op { OK }

    /** Reports the primary screen source capturing (1), then encoding (2). */
    fun startScreenCapture(params: ScreenCaptureParameters?): Int = op {
        if (params == null) return@op ERR_INVALID_ARGUMENT
        if (screenCapture == null) toEngine {
            onLocalVideoStateChanged(VideoSourceType.VIDEO_SOURCE_SCREEN_PRIMARY, LOCAL_STATE_CAPTURING, 0)
            onLocalVideoStateChanged(VideoSourceType.VIDEO_SOURCE_SCREEN_PRIMARY, LOCAL_STATE_ENCODING, 0)
        }
        screenCapture = params; OK
    }

    /** Only the audio capture flag is taken over; there must be a screen capture. */
    fun updateScreenCaptureParameters(params: ScreenCaptureParameters?): Int = op {
        if (params == null) return@op ERR_INVALID_ARGUMENT
        (screenCapture ?: return@op ERR_INVALID_STATE).captureAudio = params.captureAudio; OK
    }

    fun stopScreenCapture(): Int = op {
        if (screenCapture != null) {
            toEngine { onLocalVideoStateChanged(VideoSourceType.VIDEO_SOURCE_SCREEN_PRIMARY, LOCAL_STATE_STOPPED, 0) }
        }
        screenCapture = null; OK
    }

    /** A change is reported by onLocalAudioStateChanged: 1 recording, 0 stopped. */
    fun enableLocalAudio(enabled: Boolean): Int = op {
        if (localAudioEnabled != enabled) {
            toEngine { onLocalAudioStateChanged(if (enabled) LOCAL_STATE_CAPTURING else LOCAL_STATE_STOPPED, 0) }
        }
        localAudioEnabled = enabled; OK
    }

    fun startRecordingDeviceTest(indicationInterval: Int) = keep("recordingDeviceTest", true)

    fun stopRecordingDeviceTest() = keep("recordingDeviceTest", false)

    // Custom tracks: ids count up from 1 across audio and encoded video

    fun createCustomAudioTrack(trackType: Constants.AudioTrackType?, config: AudioTrackConfig?): Int = op {
        if (trackType == null || config == null) return@op ERR_INVALID_ARGUMENT
        nextTrackId.getAndIncrement().also { customAudioTracks[it] = CustomTrack(trackType, config) }
    }

    fun destroyCustomAudioTrack(trackId: Int): Int = op { if (customAudioTracks.remove(trackId) == null) ERR_INVALID_ARGUMENT else OK }

    fun pushExternalAudioFrame(
        data: ByteBuffer?, timestamp: Long, sampleRate: Int, channels: Int,
        bytesPerSample: Constants.BytesPerSample?, trackId: Int
    ): Int = op {
        val track = customAudioTracks[trackId]
        if (track == null || data == null || !data.hasRemaining() || sampleRate <= 0 || channels !in 1..2 || bytesPerSample == null) {
            return@op ERR_INVALID_ARGUMENT
        }
        track.framesPushed++; OK
    }

    fun createCustomEncodedVideoTrack(options: EncodedVideoTrackOptions?): Int = op {
        if (options == null) return@op ERR_INVALID_ARGUMENT
        nextTrackId.getAndIncrement().also { customVideoTracks[it] = CustomTrack(null, options) }
    }

    fun destroyCustomEncodedVideoTrack(trackId: Int): Int = op { if (customVideoTracks.remove(trackId) == null) ERR_INVALID_ARGUMENT else OK }

    fun pushExternalEncodedVideoFrameById(data: ByteBuffer?, frameInfo: EncodedVideoFrameInfo?, trackId: Int): Int = op {
        val track = customVideoTracks[trackId]
        if (track == null || data == null || !data.hasRemaining() || frameInfo == null) return@op ERR_INVALID_ARGUMENT
        track.framesPushed++; OK
    }

    // Channels

    /**
     * Reports to [eventHandler]: connecting (2, 0), connected (3, 1: joined), then
     * onJoinChannelSuccess. A second join of a joined connection answers -17.
     */
    fun joinChannelEx(
        token: String?, connection: RtcConnection?, options: ChannelMediaOptions?, eventHandler: IRtcEngineEventHandler?
    ): Int = op {
        val c = conn(connection) ?: return@op ERR_INVALID_ARGUMENT
        if (options == null) return@op ERR_INVALID_ARGUMENT
        if (c.joined) return@op ERR_JOIN_CHANNEL_REJECTED
        if (connections.values.none { it.joined }) callId = UUID.randomUUID().toString()
        c.joined = true
        c.token = token
        c.handler = eventHandler
        c.options = ChannelMediaOptions().merge(options)
        val start = System.currentTimeMillis()
        post {
            eventHandler?.onConnectionStateChanged(CONNECTION_STATE_CONNECTING, 0)
            eventHandler?.onConnectionStateChanged(CONNECTION_STATE_CONNECTED, CONNECTION_CHANGED_JOIN_SUCCESS)
            eventHandler?.onJoinChannelSuccess(c.channelId, c.uid, (System.currentTimeMillis() - start).toInt())
        }
        OK
    }

    /**
     * Reports to the join handler: disconnected (1, 0), then onLeaveChannel. Leaving a connection
     * that is not joined does nothing and answers 0.
     */
    fun leaveChannelEx(connection: RtcConnection?): Int = op {
        val c = connections[key(connection) ?: return@op ERR_INVALID_ARGUMENT]
        if (c == null || !c.joined) return@op OK
        c.joined = false
        val handler = c.handler
        c.handler = null
        post {
            handler?.onConnectionStateChanged(CONNECTION_STATE_DISCONNECTED, 0)
            handler?.onLeaveChannel(IRtcEngineEventHandler.RtcStats())
        }
        OK
    }

    /** The project joins through joinChannelEx only, so there is no default channel to leave. */
    fun leaveChannel(): Int = op { OK }

    private fun joined(connection: RtcConnection?) = connections[key(connection)]?.takeIf { it.joined }

    /** Merges the set fields; a changed client role is reported by onClientRoleChanged. */
    fun updateChannelMediaOptionsEx(options: ChannelMediaOptions?, connection: RtcConnection?): Int = op {
        if (options == null || key(connection) == null) return@op ERR_INVALID_ARGUMENT
        val c = joined(connection) ?: return@op ERR_INVALID_STATE
        val oldRole = c.options.clientRoleType ?: Constants.CLIENT_ROLE_AUDIENCE
        c.options.merge(options)
        val newRole = c.options.clientRoleType ?: Constants.CLIENT_ROLE_AUDIENCE
        if (newRole != oldRole) {
            val handler = c.handler
            val roleOptions = ClientRoleOptions().apply { c.options.audienceLatencyLevel?.let { audienceLatencyLevel = it } }
            post { handler?.onClientRoleChanged(oldRole, newRole, roleOptions) }
        }
        OK
    }

    fun setupRemoteVideoEx(canvas: VideoCanvas?, connection: RtcConnection?): Int = op {
        place((conn(connection) ?: return@op ERR_INVALID_ARGUMENT).remoteCanvases, canvas ?: return@op ERR_INVALID_ARGUMENT)
        OK
    }

    /**
     * Nothing is received, so the snapshot is a placeholder JPEG of one colour, written at
     * [filePath] and reported by onSnapshotTaken (-1 if it cannot be written). No remote stream's
     * size is known here, so it has the encoder's default size.
     */
    fun takeSnapshotEx(connection: RtcConnection?, uid: Int, filePath: String?): Int = op {
        if (filePath.isNullOrEmpty() || key(connection) == null) return@op ERR_INVALID_ARGUMENT
        val handler = (joined(connection) ?: return@op ERR_INVALID_STATE).handler
        val size = VideoEncoderConfiguration().dimensions
        post {
            val image = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
            val written = runCatching { File(filePath).outputStream().use { image.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
            handler?.onSnapshotTaken(uid, filePath, size.width, size.height, if (written.getOrDefault(false)) OK else ERR_FAILED)
        }
        OK
    }

    /** Keeps [value] under [name] in the settings of [connection]. */
    private fun keepEx(connection: RtcConnection?, name: String, value: Any?): Int =
        conn(connection)?.let { keep(name, value, it.settings) } ?: op { ERR_INVALID_ARGUMENT }

    fun setVideoEncoderConfigurationEx(config: VideoEncoderConfiguration?, connection: RtcConnection?) =
        keepEx(connection, "setVideoEncoderConfigurationEx", config)

    fun setDualStreamModeEx(mode: Constants.SimulcastStreamMode?, config: SimulcastStreamConfig?, connection: RtcConnection?) =
        keepEx(connection, "setDualStreamModeEx", listOf(mode, config))

    fun enableAudioVolumeIndicationEx(interval: Int, smooth: Int, reportVad: Boolean, connection: RtcConnection?) =
        keepEx(connection, "enableAudioVolumeIndicationEx", interval)

    fun muteLocalAudioStreamEx(muted: Boolean, connection: RtcConnection?) = keepEx(connection, "muteLocalAudioStreamEx", muted)

    fun muteLocalVideoStreamEx(muted: Boolean, connection: RtcConnection?) = keepEx(connection, "muteLocalVideoStreamEx", muted)

    fun muteAllRemoteAudioStreamsEx(muted: Boolean, connection: RtcConnection?) = keepEx(connection, "muteAllRemoteAudioStreamsEx", muted)

    fun muteAllRemoteVideoStreamsEx(muted: Boolean, connection: RtcConnection?) = keepEx(connection, "muteAllRemoteVideoStreamsEx", muted)

    fun muteRemoteAudioStreamEx(uid: Int, muted: Boolean, connection: RtcConnection?) = keepEx(connection, "muteRemoteAudioStreamEx/$uid", muted)

    fun muteRemoteVideoStreamEx(uid: Int, muted: Boolean, connection: RtcConnection?) = keepEx(connection, "muteRemoteVideoStreamEx/$uid", muted)

    fun setRemoteVideoStreamTypeEx(uid: Int, streamType: Constants.VideoStreamType?, connection: RtcConnection?) =
        keepEx(connection, "setRemoteVideoStreamTypeEx/$uid", streamType)

    /** 0 to 100. */
    fun adjustUserPlaybackSignalVolumeEx(uid: Int, volume: Int, connection: RtcConnection?) =
        keepEx(connection, "adjustUserPlaybackSignalVolumeEx/$uid", volume.takeIf { it in 0..100 })

    /** Kept as the config while on, as false while off; turning it on needs a key. */
    fun enableEncryptionEx(enabled: Boolean, config: EncryptionConfig?, connection: RtcConnection?) =
        keepEx(connection, "enableEncryptionEx", if (!enabled) false else config?.takeIf { !it.encryptionKey.isNullOrEmpty() })

    private companion object {
        const val OK = 0
        const val ERR_FAILED = -1
        const val ERR_INVALID_ARGUMENT = -2
        const val ERR_NOT_INITIALIZED = -7
        const val ERR_INVALID_STATE = -8
        const val ERR_JOIN_CHANNEL_REJECTED = -17
        const val CONNECTION_STATE_DISCONNECTED = 1
        const val CONNECTION_STATE_CONNECTING = 2
        const val CONNECTION_STATE_CONNECTED = 3
        const val CONNECTION_CHANGED_JOIN_SUCCESS = 1
        const val LOCAL_STATE_STOPPED = 0
        const val LOCAL_STATE_CAPTURING = 1
        const val LOCAL_STATE_ENCODING = 2
        const val ROUTE_EARPIECE = 1
        const val ROUTE_SPEAKERPHONE = 3
    }
}
