/*
 * Wraps one RtcEngineEx for the whole app: init builds and tunes the engine, registers raw audio
 * and video frame observers and a USB audio-device callback, and creates the source manager that
 * later calls depend on. Channel clients made by createChannelClient send every local publish or
 * unpublish back here, where one shared coordinator decides whether the request runs now, waits,
 * or resumes an earlier request, using the per-channel publisher map. Local camera preview draws
 * into a SurfaceView or TextureView directly, or into a SurfaceView created inside a ViewGroup and
 * cached per stream id, with canvases tracked by the view's hash code. init must run before any
 * method that touches rtcEngineEx or sourceManager, and release tears everything down.
 */
package io.agora.agoracore.rte2.internal

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import io.agora.agoracore.rte2.internal.api.AbsAgoraRtcChannelClient
import io.agora.agoracore.rte2.internal.api.AbsAgoraRtcClient
import io.agora.agoracore.rte2.internal.api.AgoraLocalRenderListener
import io.agora.agoracore.rte2.internal.api.AgoraRtcChannelStreamPublisherObserver
import io.agora.agoracore.rte2.internal.api.AgoraRteAudioFrameObserver
import io.agora.agoracore.rte2.internal.bean.AgoraRtcAccessPointConfig
import io.agora.agoracore.rte2.internal.bean.AgoraRtcCameraCaptureParams
import io.agora.agoracore.rte2.internal.bean.AgoraRtcChannelType
import io.agora.agoracore.rte2.internal.bean.AgoraRtcConnectionState
import io.agora.agoracore.rte2.internal.bean.AgoraRtcDeviceInfo
import io.agora.agoracore.rte2.internal.bean.AgoraRtcScreenCaptureParams
import io.agora.agoracore.rte2.internal.bean.AgoraRteAudioRawData
import io.agora.agoracore.rte2.internal.bean.AgoraRteVideoInfo
import io.agora.agoracore.rte2.internal.client.AgoraRtcCanvasHelper
import io.agora.agoracore.rte2.internal.client.AgoraRtcCaptureEnhancement
import io.agora.agoracore.rte2.internal.client.AgoraRtcSourceManagerImpl
import io.agora.agoracore.rte2.internal.helper.AgoraRteDeviceHelper
import io.agora.agoracore.rte2.internal.utils.AgoraRteEngineUtils
import io.agora.agoracore.rte2.observer.impl.AgoraRtcChannelClientSimpleObserver
import io.agora.agoracore.rte2.observer.impl.AgoraRtcEngineEventHandler
import io.agora.agoracore.rte2.pub.bean.AgoraAudioFrame
import io.agora.agoracore.rte2.pub.bean.AgoraRegionManager
import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioRawDataConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioSourceType
import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioType
import io.agora.agoracore.rte2.pub.bean.AgoraRteEngineConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteMediaSourceState
import io.agora.agoracore.rte2.pub.bean.AgoraRteScreenCaptureType
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamLatencyLevel
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoCodecType
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoSourceType
import io.agora.agoracore.rte2.pub.bean.AgoraVideoRenderMode
import io.agora.agoracore.rte2.pub.track.bean.AgoraRteMirrorMode
import io.agora.agoracore.rte2.utils.AgoraRteUtils
import io.agora.agoracore.rte2.utils.LogX
import io.agora.base.VideoFrame
import io.agora.core.common.http.bean.FcrRegion
import io.agora.rtc2.Constants
import io.agora.rtc2.IRtcEngineEventHandler
import io.agora.rtc2.RtcConnection
import io.agora.rtc2.RtcEngine
import io.agora.rtc2.RtcEngineConfig
import io.agora.rtc2.RtcEngineEx
import io.agora.rtc2.audio.AudioParams
import io.agora.rtc2.proxy.LocalAccessPointConfiguration
import io.agora.rtc2.video.IVideoFrameObserver
import io.agora.rtc2.video.VideoCanvas
import io.agora.rtc2.video.VideoEncoderConfiguration
import java.io.File
import java.nio.ByteBuffer
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Client-level engine owner; engineConfig is kept as a property because init reads it again for
 * encoder and audio settings, and createChannelClient reads it for dual-stream configs, after the
 * init arguments have been applied.
 */
class AgoraRtcClient(

    val engineConfig: AgoraRteEngineConfig,
    context: Context

) : AbsAgoraRtcClient(context) {

    private val TAG = "AgoraRtcClient"

    /**
     * Shared by every channel client created here, so a publish in one channel can be held back or
     * resumed by an unpublish or leave in another.
     */
    private val publishStreamCoordinator = AgoraRtcPublishStreamCoordinator()
    /**
     * Assigned only in init; reading it earlier throws UninitializedPropertyAccessException, which
     * is why getRtcEngine checks isInitialized instead.
     */
    lateinit var rtcEngineEx: RtcEngineEx
    /**
     * Reads engineConfig.parameters["rte"]["rtcLogFileSize"] only when "rte" is a Map and the
     * value is an Int, otherwise 512; for example {"rte": {"rtcLogFileSize": 1024}} gives 1024,
     * while a String "1024" or a Long falls back to 512. The value becomes the log size in KB.
     */
    val rtcLogFileSize = (engineConfig.parameters["rte"] as? Map<*, *>)?.get("rtcLogFileSize") as? Int ?: 512
    /**
     * Replaced by setAudioRawDataConfig; the audio observer reads it on every position and
     * ear-monitoring query, so a new config takes effect without registering the observer again.
     */
    private var audioRawDataConfig = AgoraRteAudioRawDataConfig()
    /**
     * Keyed by stream id (only localStreamId here) and also handed to the engine event handler,
     * which reads the same map.
     */
    private var renderListenerMap = ConcurrentHashMap<String, AgoraLocalRenderListener>()
    /**
     * Stream id to the view info of a SurfaceView that this class created inside a caller's
     * ViewGroup; used to reuse that view or to remove it later.
     */
    private val renderMap: ConcurrentHashMap<String,AgoraRteVideoInfo> = ConcurrentHashMap()
    /**
     * Channel id to that channel's publisher; filled by createChannelClient and emptied when that
     * channel client is released, and every publish path silently does nothing when the id is missing.
     */
    private val channelPublishers = ConcurrentHashMap<String, AgoraRtcChannelStreamPublisher>()
    /**
     * One canvas pool keyed by view hash code, shared with every channel client, so local preview
     * and channel rendering see the same canvas bookkeeping.
     */
    private val canvasHelper = AgoraRtcCanvasHelper()
    private val audioManager: AudioManager
    private val callback: AudioDeviceCallback
    /**
     * Only builds the device callback; it is registered at the end of init and unregistered in
     * release, so no events arrive before the engine exists.
     */
    init {
        this.audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        this.callback = object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
                addedDevices.forEach {
                    // Only USB devices are reported; a device that is both sink and source fires
                    // both the speaker and microphone notifications, using its numeric id as a
                    // string.
                    if (it.type == AudioDeviceInfo.TYPE_USB_DEVICE) {
                        val agoraRtcDeviceInfo = AgoraRtcDeviceInfo(it.id.toString(), it.productName.toString())
                        if (it.isSink){
                            forEachObserver {
                                it.onSystemSelectedSpeakerChanged(agoraRtcDeviceInfo)
                            }
                        }
                        if (it.isSource){
                            forEachObserver {
                                it.onSystemSelectedMicrophoneChanged(agoraRtcDeviceInfo)
                            }
                        }

                    }
                }
            }

            override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {

            }

        }
    }
    /**
     * Runs once per engine: builds the engine config, creates the engine, applies proxy, log,
     * audio, video and routing defaults, then creates the source manager and capture enhancement
     * before the parameter, observer and device-callback steps that depend on them.
     */
    override fun init(
        appId: String,
        region: FcrRegion,
        profile: Int,
        scenario: Int,
        cameraCaptureParams: AgoraRtcCameraCaptureParams,
        screenCaptureParams: AgoraRtcScreenCaptureParams,
        logFileDir: String,
        domainLimit: Boolean,
        cloudProxy:Boolean,
        cloudProxyType:Int
    ) {
        LogX.iAPICallMessage(TAG, "init appId=$appId region=$region logFileDir=$logFileDir domainLimit=$domainLimit rtc cloudProxy enable：$cloudProxy cloudProxyType:$cloudProxyType")
        // The log file is always named agora-rtc.log inside the given directory.
        val rtcLogFile = logFileDir + File.separatorChar + "agora-rtc.log"
        // This local engineConfig shadows the class property; the property is reached only through
        // this.engineConfig further down.
        val engineConfig = RtcEngineConfig()
        // The handler is created before the source manager exists, so it is given the source
        // manager separately once that is built.
        val rtcEngineEvent = AgoraRtcEngineEventHandler(this, renderListenerMap, this::onScreenCaptureStateUpdated)
        engineConfig.mContext = context
        engineConfig.mAppId = appId
        engineConfig.mDomainLimit = domainLimit
        engineConfig.mAreaCode = AgoraRegionManager.getRtcRegion(region)
        engineConfig.mEventHandler = rtcEngineEvent
        engineConfig.logConfig.fileSizeInKB = rtcLogFileSize
        rtcEngineEx = AgoraRteEngineUtils.create(engineConfig)
        // cloud proxy: 0 none, 1 UDP, 2 TCP
        if (cloudProxy){
            // With the proxy on, cloudProxyType 0 selects UDP and any other value selects TCP;
            // with it off, no proxy is set.
            if (cloudProxyType == 0){
                rtcEngineEx.setCloudProxy(1)
            } else {
                rtcEngineEx.setCloudProxy(2)
            }
        } else {
            rtcEngineEx.setCloudProxy(0)
        }
        rtcEngineEx.setLogFile(rtcLogFile)
        rtcEngineEx.enableAudio()
        rtcEngineEx.enableVideo()
        // Profile and scenario set here are later replaced by setVideoParams, which calls
        // setAudioProfile with the values from this.engineConfig, so the engine config's audio
        // settings win.
        rtcEngineEx.setAudioProfile(profile)
        rtcEngineEx.setAudioScenario(scenario)
        rtcEngineEx.setVideoScenario(Constants.VideoScenario.APPLICATION_SCENARIO_MEETING)
        rtcEngineEx.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING)
        rtcEngineEx.setDefaultAudioRoutetoSpeakerphone(true)
        rtcEngineEx.setRemoteSubscribeFallbackOption(Constants.StreamFallbackOptions.STREAM_FALLBACK_OPTION_AUDIO_ONLY)
        // A second handler added beside the main event handler; it reacts only to the
        // screen-capture permission code.
        rtcEngineEx.addHandler(object : IRtcEngineEventHandler(){
            override fun onPermissionGranted(permission: Int) {
                super.onPermissionGranted(permission)
                // 2: screen capture permission
                if (permission == 2) {
                    LogX.i(TAG, "screenCapture permissionGranted")
                }
            }

            override fun onPermissionError(permission: Int) {
                super.onPermissionError(permission)
                if (permission == 2) {
                    LogX.i(TAG, "screenCapture permissionError")
                    // The screen source's current device id is reported with ERROR so observers
                    // learn that capture could not start.
                    val sourceId = sourceManager.getScreenInfo().deviceId
                    sourceManager.forEachObserver {
                        it.onScreenCaptureStateUpdated(
                            sourceId,
                            AgoraRteScreenCaptureType.SCREEN,
                            AgoraRteMediaSourceState.ERROR
                        )
                    }
                }
            }


        })
        // Needs the created engine, so it cannot be built before it; it replaces any source
        // manager already assigned.
        val sourceManagerImpl = AgoraRtcSourceManagerImpl(rtcEngineEx, cameraCaptureParams, screenCaptureParams,
                scenario, )
        sourceManager = sourceManagerImpl
        // The source manager reports camera tests; the scene listens on this client.
        sourceManagerImpl.onTestCameraListener = { deviceId, register -> onTestCameraListener(deviceId, register) }
        captureEnhancement = AgoraRtcCaptureEnhancement(rtcEngineEx)
        rtcEngineEvent.sourceManager = sourceManagerImpl
        AgoraRteDeviceHelper.initDeviceDefaultState(rtcEngineEx)
        // Runs after sourceManager is assigned because setParameters writes to sourceManager when
        // a parameter carries the microphone keep-recording key.
        setDefPrivateRtcParameters()
        setAudioFrameObserver()
        audioManager.registerAudioDeviceCallback(callback,null)
        // Uses the class property, not the local RtcEngineConfig; it must follow the earlier audio
        // calls so its audio profile overrides them.
        setVideoParams(this.engineConfig)
        setVideoFrameObserver()
    }

    /**
     * Registered last in init; every callback returns true, and frames are observed only at the
     * post-capturer position without rotation or mirroring applied.
     */
    private fun setVideoFrameObserver() {
        // Observes frames read-only and passes them through unchanged
        rtcEngineEx.registerVideoFrameObserver(object : IVideoFrameObserver {
            override fun onCaptureVideoFrame(sourceType: Int, videoFrame: VideoFrame?): Boolean {
                return true
            }

            override fun onPreEncodeVideoFrame(sourceType: Int, videoFrame: VideoFrame?): Boolean {
                return true
            }

            override fun onMediaPlayerVideoFrame(videoFrame: VideoFrame?, mediaPlayerId: Int): Boolean {
                return true
            }

            override fun onRenderVideoFrame(channelId: String?, uid: Int, videoFrame: VideoFrame?): Boolean {
                return true
            }

            override fun getVideoFrameProcessMode(): Int {
                return IVideoFrameObserver.PROCESS_MODE_READ_ONLY
            }

            override fun getVideoFormatPreference(): Int {
                return IVideoFrameObserver.VIDEO_PIXEL_DEFAULT
            }

            override fun getRotationApplied(): Boolean {
                return false
            }

            override fun getMirrorApplied(): Boolean {
                return false
            }

            override fun getObservedFramePosition(): Int {
                return IVideoFrameObserver.POSITION_POST_CAPTURER
            }
        })
    }

    /**
     * Each entry is a one-key JSON object string, sent in list order through setParameters; only
     * the last entry's result is returned, and callers here ignore it.
     */
    private fun setDefPrivateRtcParameters() {
        val parametersList = ArrayList<String>().apply {
            // Locale.US keeps %d digits ASCII whatever the device locale, and %b writes the bare
            // words true or false, so each string stays valid JSON.
            add(String.format(Locale.US, "{\"che.video.lowest_dev_score_4_seg\":%d}", 0))
            add(String.format(Locale.US, "{\"rtc.log_encryption\":%b}", false))
            add(String.format(Locale.US, "{\"che.audio.bitrate_level\":%d}", 1))
            add(String.format(Locale.US, "{\"rtc.video.downMaxRetryTimes\":%d}", 5))
            add(String.format(Locale.US, "{\"rtc.ack_delay\":%d}", 80))
            add(String.format(Locale.US, "{\"che.video.render_last_frame\":%b}", true))
            add(String.format(Locale.US, "{\"rtc.video.share_screen_only\":%b}", true))
            add(String.format(Locale.US, "{\"che.audio.aec.aggressiveness\":%d}", 2))
            add(String.format(Locale.US, "{\"rtc.stream_sub_remote_stats\":%b}", false))
            add(String.format(Locale.US, "{\"rtc.stream_pub_local_stats\":%b}", false))
        }
        setParameters(parametersList)
    }

    /**
     * A non-empty ipList configures an access point with those addresses, mode 1 and the domain to
     * verify; an empty list sends a fresh configuration with only disableAut set to false.
     */
    private fun setLocalAccessPoint(ipList: ArrayList<String>, verifyDomainName: String) {
        if (ipList.isNotEmpty()) {
            LogX.w("env", "rtc 是私有环境 ipList：$ipList verifyDomainName:$verifyDomainName")
            val config = LocalAccessPointConfiguration()
            config.ipList = ipList
            config.mode = 1
            config.verifyDomainName = verifyDomainName
            rtcEngineEx.setLocalAccessPoint(config)
        } else {
            val config = LocalAccessPointConfiguration()
            config.disableAut = false
            rtcEngineEx.setLocalAccessPoint(config)
            LogX.w("env", "rtc 是公有环境")
        }
    }


    /**
     * Applies both dual-stream encoder configs and the audio profile; the low-stream settings go
     * through a private parameter, and the high-stream settings go through the encoder
     * configuration.
     */
    fun setVideoParams(config: AgoraRteEngineConfig) {
         val  dualCameraVideoStreamConfig =
            config.dualCameraVideoStreamConfig
        // Dual-stream mode is only ever switched on here, never off, so a config with the flag
        // unset leaves the engine's current mode in place.
        if (dualCameraVideoStreamConfig.enableDualStreamMode) {
            rtcEngineEx.setDualStreamMode(Constants.SimulcastStreamMode.ENABLE_SIMULCAST_STREAM)
        }
        // Sent whether or not dual stream is enabled; for example a low config of 320x180 at 15
        // fps and 200 gives {"che.video.lowBitRateStreamParameter":
        // {"width":320,"height":180,"frameRate":15,"bitRate":200}}.
        val lowVideoCaptureConfiguration = String.format(
            Locale.US,
            "{\"che.video.lowBitRateStreamParameter\": {\"width\":%d,\"height\":%d,\"frameRate\":%d,\"bitRate\":%d}}",
            dualCameraVideoStreamConfig.lowVideoEncoderConfig.dimensions.width,
            dualCameraVideoStreamConfig.lowVideoEncoderConfig.dimensions.height,
            dualCameraVideoStreamConfig.lowVideoEncoderConfig.frameRate,
            dualCameraVideoStreamConfig.lowVideoEncoderConfig.bitRate
        )
        setParameters(
            arrayListOf(lowVideoCaptureConfiguration)
        )

        val captureConfig = VideoEncoderConfiguration.VideoDimensions(
            dualCameraVideoStreamConfig.highVideoEncoderConfig.dimensions.width,
            dualCameraVideoStreamConfig.highVideoEncoderConfig.dimensions.height
        )
        val encoderConfig = VideoEncoderConfiguration()
        encoderConfig.dimensions = captureConfig
        encoderConfig.frameRate = dualCameraVideoStreamConfig.highVideoEncoderConfig.frameRate
        encoderConfig.bitrate = dualCameraVideoStreamConfig.highVideoEncoderConfig.bitRate
        // The high-stream config's mirror flag picks the matching mirrorMode value from
        // AgoraRteMirrorMode.
        encoderConfig.mirrorMode =  if(dualCameraVideoStreamConfig.highVideoEncoderConfig.isMirror){
            AgoraRteMirrorMode.ENABLED.mirrorMode
        } else {
            AgoraRteMirrorMode.DISABLED.mirrorMode
        }
        rtcEngineEx.setVideoEncoderConfiguration(encoderConfig)
        rtcEngineEx.setAudioProfile(
            config.audioConfig.profileValue,
            config.audioConfig.scenarioValue
        )
    }


    /**
     * Returns null before init instead of throwing, so callers can test whether the engine exists.
     */
    override fun getRtcEngine(): RtcEngineEx? {
        if (::rtcEngineEx.isInitialized) {
            return rtcEngineEx
        }
        return null
    }

    /**
     * Each frame callback wraps the buffer, skips frames with a null buffer, hands a converted
     * copy of the metadata to every recordList listener and returns true; the position and
     * ear-monitoring queries read the current audioRawDataConfig.
     */
    private fun setAudioFrameObserver() {
        rtcEngineEx.registerAudioFrameObserver(object : AgoraRteAudioFrameObserver() {
            override fun onRecordAudioFrame(
                channelId: String?,
                type: Int,
                samplesPerChannel: Int,
                bytesPerSample: Int,
                channels: Int,
                samplesPerSec: Int,
                buffer: ByteBuffer?,
                renderTimeMs: Long,
                avsync_type: Int
            ): Boolean {
                val audioFrame = convertToAudioFrame(buffer, samplesPerChannel, bytesPerSample, channels, samplesPerSec)
                audioFrame?.let { agoraAudioFrame ->
                    recordList.forEach {
                        it.onAudioRawDataRecorded(convert(agoraAudioFrame))
                    }
                }
                return true
            }

            override fun onPlaybackAudioFrameBeforeMixing(
                channelId: String?,
                uid: Int,
                type: Int,
                samplesPerChannel: Int,
                bytesPerSample: Int,
                channels: Int,
                samplesPerSec: Int,
                buffer: ByteBuffer?,
                renderTimeMs: Long,
                avsync_type: Int,
                rtpTimestamp: Int,
                presentationMs: Long
            ): Boolean {
                val audioFrame = convertToAudioFrame(buffer, samplesPerChannel, bytesPerSample, channels, samplesPerSec)
                audioFrame?.let { agoraAudioFrame ->
                    recordList.forEach {
                        // Before-mixing frames are reported with sceneId rather than the
                        // callback's channelId, and the remote uid is sent as a decimal string,
                        // for example uid 1234 becomes "1234".
                        it.onAudioRawDataBeforeMixed(sceneId, uid.toString(), convert(agoraAudioFrame))
                    }
                }
                return true
            }

            override fun onMixedAudioFrame(
                channelId: String?,
                type: Int,
                samplesPerChannel: Int,
                bytesPerSample: Int,
                channels: Int,
                samplesPerSec: Int,
                buffer: ByteBuffer?,
                renderTimeMs: Long,
                avsync_type: Int
            ): Boolean {
                val audioFrame = convertToAudioFrame(buffer, samplesPerChannel, bytesPerSample, channels, samplesPerSec)
                audioFrame?.let { agoraAudioFrame ->
                    recordList.forEach {
                        it?.onAudioRawDataMixed(sceneId,convert(agoraAudioFrame))
                    }
                }
                return true
            }

            // Renames fields for the public bean: samplesPerSec becomes sampleRate and
            // numOfSamples becomes samplesPerChannel; the same ByteBuffer reference is passed on.
            fun convert(audioFrame: AgoraAudioFrame):AgoraRteAudioRawData{
                return AgoraRteAudioRawData().apply {
                    buffer = audioFrame.samples
                    channels = audioFrame.channels
                    bytesPerSample = audioFrame.bytesPerSample
                    sampleRate = audioFrame.samplesPerSec
                    samplesPerChannel = audioFrame.numOfSamples
                }
            }

            fun convertToAudioFrame(
                samples: ByteBuffer?,
                numOfSamples: Int,
                bytesPerSample: Int,
                channels: Int,
                samplesPerSec: Int
            ): AgoraAudioFrame? {
                // A null buffer yields null, so the callers above do not notify listeners for that
                // frame.
                return if (samples == null) {
                    null
                } else {
                    AgoraAudioFrame(
                        samples, numOfSamples, bytesPerSample, channels, samplesPerSec
                    )
                }
            }


            // Read on every query, so whatever setAudioRawDataConfig stored last decides which
            // frames the engine delivers.
            override fun getObservedAudioFramePosition(): Int {
                return audioRawDataConfig.position
            }

            // Ear-monitoring parameters are built from the same config as recording, mixed and
            // playback, with mode passed as the third argument.
            override fun getEarMonitoringAudioParams(): AudioParams {
                return AudioParams(
                    audioRawDataConfig.sampleRate,
                    audioRawDataConfig.channels,
                    audioRawDataConfig.mode,
                    audioRawDataConfig.samplesPerChannel
                )
            }

        })
    }

    /**
     * Creates, initializes and registers one channel client; its publisher observer sends every
     * local publish and unpublish back to this class so the shared coordinator can order them
     * across channels.
     */
    override fun createChannelClient(
        channelId: String,
        latencyLevel: AgoraRteStreamLatencyLevel,
        channelType:AgoraRtcChannelType,
    ): AbsAgoraRtcChannelClient {
        LogX.iAPICallMessage(
            TAG,
            "channelId=$channelId latencyLevel=${latencyLevel.value} rtcChannelType:$channelType"
        )
        val publisherObserver = object : AgoraRtcChannelStreamPublisherObserver {
            override fun onLocalVideoStreamWillPublish(
                channelId: String,
                token: String?,
                streamId: String,
                sourceId: String,
                type: AgoraRteVideoSourceType,
                streamLayerBitMask: Int,
                codec: AgoraRteVideoCodecType?
            ): Int {
                return localVideoStreamWillPublish(
                    token,
                    channelId,
                    streamId,
                    sourceId,
                    type,
                    streamLayerBitMask,
                    codec
                )
            }

            override fun onLocalVideoStreamUnpublished(
                channelId: String,
                streamId: String,
                type: AgoraRteVideoSourceType
            ): Int {
                return localVideoStreamUnpublished(
                    channelId,
                    streamId,
                    type
                )
            }

            override fun onLocalAudioStreamWillPublish(
                channelId: String,
                token: String?,
                streamId: String,
                sourceId: String,
                type: AgoraRteAudioSourceType,
                audioType: AgoraRteAudioType?
            ): Int {
                return localAudioStreamWillPublish(
                    token,
                    channelId,
                    streamId,
                    sourceId,
                    type,
                    audioType
                )
            }

            override fun onLocalAudioStreamUnpublished(
                channelId: String,
                streamId: String,
                type: AgoraRteAudioSourceType
            ): Int {
                return localAudioStreamUnpublished(
                    channelId,
                    streamId,
                    type
                )
            }

            // The channel's publisher is removed first; the coordinator then returns held video
            // items (first) and audio items (second), each resumed through its own channel's
            // publisher, so items for the channel being left find no publisher and are skipped.
            override fun onLeaveChannel(channelId: String) {
                channelPublishers.remove(channelId)
                val resumeTags = publishStreamCoordinator.leaveChannel(channelId)
                resumeTags.first.forEach { resumeVideoTag(it) }
                resumeTags.second.forEach { resumeAudioTag(it) }
            }
        }
        // Receives this client's local-volume hook, the shared canvas helper, the camera and
        // screen dual-stream configs, and the publisher observer above.
        val client = AgoraRtcChannelClient(
            this::onLocalAudioVolumeIndication,
            canvasHelper,
            engineConfig.dualCameraVideoStreamConfig,
            engineConfig.dualScreenVideoStreamConfig,
            publisherObserver
        )
        // The channel id is the scene id that raw audio frames are reported with.
        sceneId = channelId
        val connection = RtcConnection()
        connection.channelId = channelId
        // The RtcConnection carries only the channel id; the publisher is read after init, and a
        // null publisher leaves the channel out of the map.
        client.init(
            rtcEngineEx, connection, latencyLevel, channelId, channelType
        )
        client.getStreamPublisher()?.let {
            channelPublishers[channelId] = it
        }
        // Remote volume updates are passed on as output volume with stream and channel ids
        // dropped; connection state updates are ignored.
        client.addObserver(object : AgoraRtcChannelClientSimpleObserver() {

            override fun onRemoteAudioVolumeUpdated(streamId: String, volume: Int, channelId: String) {
                super.onRemoteAudioVolumeUpdated(streamId, volume, channelId)
                forEachObserver {
                    it.onOutputVolumeIndicationUpdated(volume)
                }
            }

            override fun onConnectionStateUpdated(channelId: String, state: AgoraRtcConnectionState) {

            }
        })
        return client
    }


    /**
     * A blank sourceId bypasses the coordinator and publishes at once; otherwise the request is
     * recorded as a tag and runs only when the coordinator says so. Returns the publisher's code,
     * or 0 when the request is held or the channel has no publisher.
     */
    internal fun localVideoStreamWillPublish(
        token: String?,
        channelId: String,
        streamId: String,
        sourceId: String,
        type: AgoraRteVideoSourceType,
        streamLayerBitMask: Int,
        codec: AgoraRteVideoCodecType?
    ): Int {
        var res = 0
        if (sourceId.isBlank()) {
            LogX.w(
                TAG,
                "localVideoStreamWillPublish sourceId is blank, execute directly channelId=$channelId streamId=$streamId"
            )
            channelPublishers[channelId]?.let {
                res = it.executePublishLocalVideoStream(
                    token, streamId, sourceId, type, streamLayerBitMask, codec
                )
            }
            return res
        }
        val currentTag = AgoraRtcChannelPublishTagVideoItem(
            channelId, token, streamId, sourceId, type, streamLayerBitMask, codec
        )
        // The tag stays with the coordinator even when not run now, so a later unpublish or leave
        // can resume it.
        val decision = publishStreamCoordinator.checkIfExecutePublishStreamWithAddVideoTag(currentTag)
        if (decision.shouldExecuteCurrent) {
            channelPublishers[channelId]?.let {
                res = it.executePublishLocalVideoStream(
                    token, streamId, sourceId, type, streamLayerBitMask, codec
                )
            }
        }
        return res
    }

    /**
     * Audio counterpart of the video path: a blank sourceId publishes at once, anything else goes
     * through the coordinator, and the result is 0 when held or when the channel has no publisher.
     */
    internal fun localAudioStreamWillPublish(
        token: String?,
        channelId: String,
        streamId: String,
        sourceId: String,
        type: AgoraRteAudioSourceType,
        audioType: AgoraRteAudioType?
    ): Int {
        var res = 0
        if (sourceId.isBlank()) {
            LogX.w(
                TAG,
                "onLocalAudioStreamWillPublish sourceId is blank, execute directly channelId=$channelId streamId=$streamId"
            )
            channelPublishers[channelId]?.let {
                res = it.executePublishLocalAudioStream(token, streamId, sourceId, type, audioType)
            }
            return res
        }
        val currentTag = AgoraRtcChannelPublishTagAudioItem(
            channelId, token, streamId, sourceId, type, audioType
        )
        val decision =
            publishStreamCoordinator.checkIfExecutePublishStreamWithAddAudioTag(currentTag)
        if (decision.shouldExecuteCurrent) {
            channelPublishers[channelId]?.let {
                res = it.executePublishLocalAudioStream(token, streamId, sourceId, type, audioType)
            }
        }
        return res
    }

    /**
     * Removes the stream's tag from the coordinator; any tag it hands back is republished before
     * the current stream is unpublished, and the unpublish itself runs only when the decision
     * allows.
     */
    internal fun localVideoStreamUnpublished(
        channelId: String,
        streamId: String,
        type: AgoraRteVideoSourceType
    ): Int {
        var res = 0
        val decision = publishStreamCoordinator.checkIfExecutePublishStreamWithRemoveVideoTag(
            channelId, streamId
        )
        // The resumed publish's result is not part of the returned code, which reflects only the
        // unpublish.
        decision.resumeTag?.let {
            resumeVideoTag(it)
        }
        if (decision.shouldExecuteCurrent) {
            channelPublishers[channelId]?.let {
                res = it.executeUnpublishLocalVideoStream(streamId, type)
            }
        }
        return res
    }

    /**
     * Same order as video: resume the returned audio tag first, then unpublish if the decision
     * allows, returning 0 when skipped.
     */
    internal fun localAudioStreamUnpublished(
        channelId: String,
        streamId: String,
        type: AgoraRteAudioSourceType
    ): Int {
        var res = 0
        val decision = publishStreamCoordinator.checkIfExecutePublishStreamWithRemoveAudioTag(
            channelId, streamId
        )
        decision.resumeTag?.let {
            resumeAudioTag(it)
        }
        if (decision.shouldExecuteCurrent) {
            channelPublishers[channelId]?.let {
                res = it.executeUnpublishLocalAudioStream(streamId, type)
            }
        }
        return res
    }

    /**
     * Replays a stored video publish with its original token, stream, source, type and layer mask;
     * the publisher's result is discarded and a missing channel is skipped.
     */
    private fun resumeVideoTag(item: AgoraRtcChannelPublishTagVideoItem) {
        channelPublishers[item.channelId]?.let {
            it.executePublishLocalVideoStream(
                item.token,
                item.streamId,
                item.sourceId,
                item.type,
                item.streamLayerBitMask,
                item.codec
            )
        }
    }

    /**
     * Replays a stored audio publish with its original arguments; the result is discarded and a
     * channel with no publisher is skipped.
     */
    private fun resumeAudioTag(item: AgoraRtcChannelPublishTagAudioItem) {
        channelPublishers[item.channelId]?.let {
            it.executePublishLocalAudioStream(
                item.token,
                item.streamId,
                item.sourceId,
                item.type,
                item.audioType
            )
        }
    }

    private fun onLocalAudioVolumeIndication(volume: Int, totalVolume: Int) {

    }

    /**
     * Only states 0, 2 and 3 produce a source state; for example state 2 with reason 0 gives OPEN,
     * state 2 with reason 5 gives ERROR, and state 1 gives null, which is only logged.
     */
    private fun onScreenCaptureStateUpdated(state: Int, reason: Int) {
        // rtc local video states: 0 stopped, 2 encoding, 3 failed
        val screenCaptureState = when (state) {
            2 -> {
                if (reason == 0) {
                    AgoraRteMediaSourceState.OPEN
                } else {
                    AgoraRteMediaSourceState.ERROR
                }
            }

            0 -> {
                AgoraRteMediaSourceState.CLOSE
            }

            3 -> {
                AgoraRteMediaSourceState.ERROR
            }

            else -> null
        }
        LogX.i(
            TAG, "onScreenCaptureStateUpdated start screen state: $screenCaptureState , rtc state=$state, reason=$reason"
        )
        screenCaptureState?.let { captureState ->
            val sourceId = sourceManager.getScreenInfo().deviceId
            val type =  AgoraRteScreenCaptureType.SCREEN
            // The new state is stored in the source manager before observers run, so an observer
            // that reads the state map sees the value it was told about.
            updateScreenCaptureState(sourceId, captureState)
            sourceManager.forEachObserver {
                it.onScreenCaptureStateUpdated(sourceId, type, captureState)
            }
        }
    }

    private fun updateScreenCaptureState(sourceId: String, sourceState: AgoraRteMediaSourceState) {
        sourceManager.screenStreamState[sourceId] = sourceState
    }

    /**
     * Picks the target view, clears any canvas already bound to it, registers a new canvas in the
     * pool, and then sets up local video and starts preview; the returned code is the startPreview
     * result only.
     */
    override fun startRenderCameraPreview(
        sourceId: String,
        videoView: View,
        renderMode: AgoraVideoRenderMode,
        isMirror: Boolean,
        backgroundColor: Long?,
        listener: AgoraLocalRenderListener?
    ): Int {
        listener?.let {
            // Keyed by localStreamId, so each call replaces the previous listener; a null listener
            // keeps the old one.
            renderListenerMap[localStreamId] = it
        }
        // A SurfaceView or TextureView is used as given; a ViewGroup gets a SurfaceView child
        // through the cache; any other View throws RuntimeException.
        val videoTexture: View = if (videoView is SurfaceView || videoView is TextureView) {
            videoView
        } else if (videoView is ViewGroup) {
            getTextureForCache(videoView, AgoraRteVideoInfo(localStreamId,videoView, renderMode, isMirror))
        } else {
            throw RuntimeException("videoView must be SurfaceView or TextureView or ViewGroup")
        }
        // The view's hash code as a string is the canvas id, both for this lookup and for the
        // later stop calls.
        val viewHashCode = videoTexture.hashCode().toString()
        val localVideoInfo = canvasHelper.canvasPool.getTagWithCanvasId(viewHashCode)
        // When the pool already knows this view, the cached ViewGroup entry for the local stream
        // is removed and its view detached.
        if (localVideoInfo != null){
            clearRenderData(localStreamId)
        }
        // Stops any render already bound to this canvas id before the new canvas is set up on the
        // same view.
        canvasHelper.canvasPool.ifNeedStopRenderCanvas(viewHashCode,rtcEngineEx)
        val videoCanvas = VideoCanvas(videoTexture)
        videoCanvas.renderMode = renderMode.value
        // setup mode 1: add
        videoCanvas.setupMode = VideoCanvas.VIEW_SETUP_MODE_ADD
        // mirror mode 1: enabled, 2: disabled
        videoCanvas.mirrorMode = if (isMirror) {
            AgoraRteMirrorMode.ENABLED.value
        } else {
            AgoraRteMirrorMode.DISABLED.value
        }
        canvasHelper.canvasPool.addTagWithCanvasId(viewHashCode,localStreamId,sourceId,videoCanvas)
        if (backgroundColor != null) {
            // Long.toInt keeps the low 32 bits, so an ARGB value such as 0xFF000000 becomes
            // -16777216, the same color as an Int.
            videoCanvas.backgroundColor = backgroundColor.toInt()
        }
        val setupLocalVideoRes = rtcEngineEx.setupLocalVideo(videoCanvas)
        // setupLocalVideo's result is only logged; callers see only whether preview started.
        val startPreviewRes = rtcEngineEx.startPreview()
        rtcEngineEx.setExtensionProperty("agora_video_filters_segmentation","portrait_segmentation","configs","{\"enable_gravity_rotate\":false}")
        LogX.iAPICallMessage(TAG, "startRenderCameraPreview sourceId=$sourceId viewHashCode=$viewHashCode setupMode=${videoCanvas.setupMode} setupLocalVideoRes:$setupLocalVideoRes" +
            "startPreviewRes: $startPreviewRes")
        return startPreviewRes
    }

    /**
     * Detaches the cached view from its parent, then drops the entry; an unknown stream id does
     * nothing.
     */
    fun clearRenderData(streamId: String) {
        renderMap[streamId]?.removeView()
        renderMap.remove(streamId)
    }

    /**
     * The local listener and cached ViewGroup data are always dropped; the canvas is stopped only
     * if the pool holds one under the hash code of this view (for a ViewGroup, of the SurfaceView
     * made inside it), and that code is returned.
     */
    override fun stopRenderCameraPreview(videoView: View): Int {
        renderListenerMap.remove(localStreamId)
        val viewHashCode = ((videoView as? ViewGroup)?.getChildAt(0) ?: videoView).hashCode().toString()
        clearRenderData(localStreamId)
        val code = canvasHelper.canvasPool.ifNeedStopRenderCanvas(viewHashCode,rtcEngineEx)
        LogX.iAPICallMessage(TAG,"stopRenderCameraPreview viewHashCode:$viewHashCode code:${code}")
        return code
    }

    /**
     * sourceId is only logged; every local render canvas in the pool is stopped, whatever source
     * it showed.
     */
    override fun stopRenderScreenPreviewOnAllCanvas(sourceId: String): Int {
        renderListenerMap.remove(localStreamId)
        clearRenderData(localStreamId)
        val code = canvasHelper.canvasPool.stopAllLocalRenderView(rtcEngineEx)
        LogX.iAPICallMessage(TAG,"stopRenderScreenPreviewOnAllCanvas sourceId:$sourceId code:${code}")
        return code
    }

    /**
     * Invalid configs are ignored; a server list that includes a public entry resets the engine
     * through the empty-list path, and any other list passes its filtered addresses and verify
     * domain.
     */
    override fun setAccessPointConfig(config: AgoraRtcAccessPointConfig) {
        LogX.iAPICallParameters(TAG, "config:$config")
        if (!config.isValidate) {
            return
        }
        if (config.isServerListContainsPublicAgora){
            setLocalAccessPoint(ArrayList(),"")
        } else {
            setLocalAccessPoint(config.serverListFilterPoint(), config.verifyDomainName)
        }
    }

    /**
     * A stream with equal info reuses its existing view, preferring the SurfaceView over the
     * TextureView; a new stream or changed info gets a fresh SurfaceView built from the
     * application context, which replaces the parent's children.
     */
    private fun getTextureForCache(videoView: ViewGroup, info: AgoraRteVideoInfo): View {
        var lastVideoInfo = renderMap[info.streamId]
        if (lastVideoInfo == null) {
            val surfaceView = AgoraRteEngineUtils.createSurfaceView(videoView.context.applicationContext)
            info.surfaceView = surfaceView
            addSurfaceView(info.streamId, surfaceView, videoView, info)
            return surfaceView
        } else {
            if (lastVideoInfo.equals(info)) {
                LogX.w(
                    TAG,
                    "streamId=${lastVideoInfo.streamId} already rendered"
                )
                return if (lastVideoInfo.surfaceView != null) {
                    // The !! throws if the cached info holds neither a SurfaceView nor a
                    // TextureView.
                    lastVideoInfo.surfaceView!!
                } else {
                    lastVideoInfo.textureView!!
                }
            }
            val surfaceView =AgoraRteEngineUtils.createSurfaceView(videoView.context.applicationContext)
            info.surfaceView = surfaceView
            addSurfaceView(info.streamId, surfaceView, videoView, info)
            return surfaceView
        }
    }

    /**
     * Leaves the new view as the parent's only child, sized MATCH_PARENT both ways, and records
     * the info under the stream id for reuse and removal.
     */
    private fun addSurfaceView(
        streamId: String,
        surfaceView: SurfaceView,
        parent: ViewGroup,
        info: AgoraRteVideoInfo
    ) {
        if (parent.childCount > 0) {
            parent.removeAllViews()
        }
        parent.addView(
            surfaceView,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        renderMap[streamId] = info
    }

    /**
     * Only the first entry containing the microphone keep-recording key is read into the source
     * manager; a missing or non-boolean value throws inside the try, is printed, and the entry is
     * still sent. Every entry goes to the engine, and the result is that of the last one, or -1
     * for an empty list.
     */
    override fun setParameters(parameters: List<String>): Int {
        if (AgoraRteUtils.isDebugMode()) {
            LogX.iAPICallMessage(TAG, "parameters=$parameters")
        }
        parameters.firstOrNull {
            it.contains("rtc.microphone.keep.recording")
        }?.let {
            try {
                val jsonObject = JSONObject(it)
                sourceManager.microphoneKeepRecording = jsonObject.getBoolean("rtc.microphone.keep.recording")
                LogX.iAPICallMessage(TAG, "sourceManager.microphoneKeepRecording:${sourceManager.microphoneKeepRecording}")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        var res = -1
        parameters.forEach {
            res = rtcEngineEx.setParameters(it)
            LogX.iAPICallMessage(TAG,"parameter=$it res:$res")
        }
        return res
    }

    /**
     * The config is stored before the engine calls, so the observer uses it even if they fail; the
     * three codes are added, so all successes give 0, while codes of -1 and -2 give -3 with no way
     * to tell which call failed.
     */
    override fun setAudioRawDataConfig(audioRawDataConfig: AgoraRteAudioRawDataConfig): Int {
        this.audioRawDataConfig = audioRawDataConfig
        var res = rtcEngineEx.setRecordingAudioFrameParameters(
            audioRawDataConfig.sampleRate,
            audioRawDataConfig.channels,
            audioRawDataConfig.mode,
            audioRawDataConfig.samplesPerChannel
        )
        res += rtcEngineEx.setMixedAudioFrameParameters(
            audioRawDataConfig.sampleRate,
            audioRawDataConfig.channels,
            audioRawDataConfig.samplesPerChannel
        )
        res += rtcEngineEx.setPlaybackAudioFrameParameters(
            audioRawDataConfig.sampleRate,
            audioRawDataConfig.channels,
            audioRawDataConfig.mode,
            audioRawDataConfig.samplesPerChannel
        )
        return res
    }

    /**
     * Logged before the call only in debug mode, and always afterwards with the engine's code.
     */
    override fun setChannelProfile(profile: Int): Int {
        if (AgoraRteUtils.isDebugMode()) {
            LogX.iAPICallMessage(TAG, "setChannelProfile=$profile")
        }
        val code = rtcEngineEx.setChannelProfile(profile)
        LogX.iAPICallMessage(TAG, "setChannelProfile=$profile code:$code")
        return code
    }

    /**
     * Maps output volume directly onto the engine's playback signal volume and returns its code
     * unchanged.
     */
    override fun adjustOutputVolume(volume: Int): Int {
        if (AgoraRteUtils.isDebugMode()) {
            LogX.iAPICallMessage(TAG, "adjustOutputVolume, volume:$volume")
        }
        val code = rtcEngineEx.adjustPlaybackSignalVolume(volume)
        LogX.iAPICallMessage(TAG, "adjustOutputVolume, volume:$volume code:$code")
        return code
    }

    /**
     * The device callback is unregistered first so no USB events arrive mid-teardown; caches and
     * publishers are cleared and the channel left before the static destroy releases the engine.
     */
    override fun release() {
        audioManager.unregisterAudioDeviceCallback(callback)
        LogX.i(TAG, "release rtcEngine")
        renderMap.clear()
        rtcEngineEx.leaveChannel()
        canvasHelper.clear()
        renderListenerMap.clear()
        channelPublishers.clear()
        AgoraRteDeviceHelper.clear()
        RtcEngine.destroy()
    }

    /**
     * first() throws NoSuchElementException when the microphone list is empty rather than
     * returning null.
     */
    override fun getSystemSelectedMicrophone(): AgoraRtcDeviceInfo? {
        return sourceManager.getMicList().first()
    }

    override fun getSystemSelectedSpeaker(): AgoraRtcDeviceInfo? {
        return sourceManager.getMicList().first()
    }

    /**
     * Passes the engine's device score through unchanged; it requires init to have run.
     */
    override fun queryDeviceScore(): Int {
        return rtcEngineEx.queryDeviceScore()
    }

    /**
     * Static call that does not need init.
     */
    override fun version(): String {
        return RtcEngine.getSdkVersion()
    }

}

/** The stream id string shared by this package for the local stream. */
val localStreamId: String = "0"
