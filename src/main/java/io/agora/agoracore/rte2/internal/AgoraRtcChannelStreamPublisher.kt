/*
 * Controls what one channel publishes: local camera, screen, microphone and loopback streams,
 * along with their encoder and dual-stream settings. Each public publish or unpublish call first
 * goes to publisherObserver, and the matching execute method then updates publishPool. The pool
 * calls back into poolObserver, which runs the engine's joinChannelEx, leaveChannelEx or
 * updateChannelMediaOptionsEx calls and records each result on the item. Screen streams join on
 * their own connection and cannot be joined until a screen capture state has been received through
 * onScreenCaptureStateChanged. pause clears every publish flag, and resume sends each published
 * track through the publish path again.
 */
package io.agora.agoracore.rte2.internal

import android.text.TextUtils
import io.agora.agoracore.rte2.internal.api.AgoraRtcChannelStreamPublisherObserver
import io.agora.agoracore.rte2.internal.api.AgoraRtcStreamPublishPoolObserver
import io.agora.agoracore.rte2.internal.bean.AgoraRtcChannelType
import io.agora.agoracore.rte2.internal.bean.AgoraRtcStreamPublishItem
import io.agora.agoracore.rte2.internal.helper.AgoraRteDeviceHelper
import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioSourceType
import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioType
import io.agora.agoracore.rte2.pub.bean.AgoraRteDualVideoStreamConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteMediaSourceState
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamLayer
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoCodecType
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoEncoderConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoSourceType
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoStreamType
import io.agora.agoracore.rte2.pub.track.bean.AgoraRteMirrorMode
import io.agora.agoracore.rte2.utils.AgoraRteResult
import io.agora.agoracore.rte2.utils.LogX
import io.agora.core.common.utils.GsonUtil
import io.agora.rtc2.Constants
import io.agora.rtc2.IRtcEngineEventHandler
import io.agora.rtc2.RtcConnection
import io.agora.rtc2.RtcEngineEx
import io.agora.rtc2.SimulcastStreamConfig
import io.agora.rtc2.video.VideoEncoderConfiguration
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 频道内推流控制类
 * 负责控制频道内的推流,包括一些配置
 */
class AgoraRtcChannelStreamPublisher(

    private val rtcEngineEx: RtcEngineEx,

    private val mainConnection: RtcConnection,

    private val latencyLevel: Int,

    private val channelId: String,

    private val defaultCameraStreamConfig: AgoraRteDualVideoStreamConfig,

    private val defaultScreenStreamConfig: AgoraRteDualVideoStreamConfig,

    private val channelType: AgoraRtcChannelType,

    private val publisherObserver: AgoraRtcChannelStreamPublisherObserver,
) {

    private val tag = "AgoraRtcChannelStreamPublisher"

    /**
     * Returned by the execute methods when the source type is NONE; they return 0 for every other
     * type.
     */
    private val errCode = -1

    /**
     * Last screen capture state that was received. It stays null until onScreenCaptureStateChanged
     * runs, and while it is null poolObserver refuses to join any extra connection.
     */
    private var screenCaptureStateData: AgoraRtcScreenCaptureData? = null

    /**
     * Set by shareStreamEventHandler when the screen share connection joins and cleared when it
     * leaves. onUpdateChannelOptions reads it to skip option updates for a screen item that has
     * not joined yet.
     */
    private val shareStreamJoined = AtomicBoolean(false)

    /**
     * Holds the published stream items keyed by streamId. Its callbacks come through poolObserver,
     * which is registered in init.
     */
    internal val publishPool = AgoraRtcStreamPublishPool(mainConnection, latencyLevel)

    /**
     * Stream layer bitmask per streamId, written when video is published and removed when it is
     * unpublished. A missing entry is read as the LOW layer alone.
     */
    private val streamLayerBitMaskMap = ConcurrentHashMap<String, Int>()

    /**
     * Event handler passed to every joinChannelEx issued from poolObserver, so it reports on the
     * extra connections and not on mainConnection.
     */
    private val shareStreamEventHandler = object : IRtcEngineEventHandler() {

        override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
            super.onJoinChannelSuccess(channel, uid, elapsed)

            LogX.i(tag, "screen share stream join success, cid:$channel uid:$uid")

            // compareAndSet means a repeated join callback leaves the flag unchanged.
            shareStreamJoined.compareAndSet(false, true)
        }

        override fun onConnectionStateChanged(state: Int, reason: Int) {
            super.onConnectionStateChanged(state, reason)

            LogX.i(tag, "screen share state changed, state:$state reason:$reason")
        }

        override fun onLeaveChannel(stats: IRtcEngineEventHandler.RtcStats?) {
            super.onLeaveChannel(stats)

            LogX.i(tag, "screen share stream leave channel")

            shareStreamJoined.getAndSet(false)
        }
    }

    /**
     * Turns pool requests into engine calls. Each callback sets item.executeSuccess from the
     * engine result code, and join and update also set connectionIsJoin.
     */
    private val poolObserver = object : AgoraRtcStreamPublishPoolObserver {
        override fun onConnectionJoinChannel(item: AgoraRtcStreamPublishItem) {
            super.onConnectionJoinChannel(item)

            // An item without a token is never joined, and its executeSuccess is left as it was.
            // onScreenShareTokenReceived supplies the token later and publishes again.
            if (TextUtils.isEmpty(item.token)) {
                LogX.w(tag, "join channel token is empty, streamId:${item.connection?.localUid}")
                return
            }

            // No connection is joined before the first screen capture state arrives, even for an
            // item that is not a screen source.
            if (screenCaptureStateData == null) {
                LogX.w(tag, "invoke startScreenCapture first")
                return
            }

            // Only the options of this item are changed, so the channel type applies to this one
            // join.
            item.mediaOption?.channelType = channelType.typeValue

            LogX.i(tag, "joinChannelEx $item")

            // Screen items join with audio recording and playout turned off.
            if (item.videoSourceType == AgoraRteVideoSourceType.SCREEN) {
                item.mediaOption?.enableAudioRecordingOrPlayout = false
            }

            val resCode = rtcEngineEx.joinChannelEx(
                item.token, item.connection,
                item.mediaOption, shareStreamEventHandler
            )

            // On failure connectionIsJoin is left unchanged and only executeSuccess is cleared.
            if (AgoraRteResult.isSuccess(resCode)) {
                item.connectionIsJoin = true
                item.executeSuccess = true
                LogX.i(tag, "join channel success, streamId:${item.connection?.localUid}")
            } else {
                item.executeSuccess = false
                LogX.e(tag, "join channel failed, resCode:$resCode , streamId:${item.connection?.localUid}")
            }
        }

        // Always calls leaveChannelEx, whatever the item's source type or join state.
        override fun onConnectionLeaveChannel(item: AgoraRtcStreamPublishItem) {
            super.onConnectionLeaveChannel(item)

            LogX.i(tag, "leaveChannelEx $item")

            val resCode = rtcEngineEx.leaveChannelEx(item.connection)

            if (AgoraRteResult.isSuccess(resCode)) {
                item.connectionIsJoin = false
                item.executeSuccess = true
                LogX.i(tag, "leave channel success, streamId:${item.connection?.localUid}")
            } else {
                item.executeSuccess = false
                LogX.e(tag, "leave channel failed, resCode:$resCode , streamId:${item.connection?.localUid}")
            }
        }

        // Called when an item's publish flags change. It sends the options to the engine and then
        // turns off the low stream again for screen items.
        override fun onUpdateChannelOptions(item: AgoraRtcStreamPublishItem) {
            super.onUpdateChannelOptions(item)

            LogX.i(
                tag,
                "update stream isMainStream=${item.isMainConnection}," +
                        "streamId=${item.connection?.localUid}," +
                        "publishMicrophoneTrack=${item.mediaOption?.publishMicrophoneTrack}," +
                        "publishCameraTrack=${item.mediaOption?.publishCameraTrack}, " +
                        "publishScreenTrack=${item.mediaOption?.publishScreenCaptureVideo}," +
                        "publishScreenAudio=${item.mediaOption?.publishScreenCaptureAudio}"
            )

            // Until onJoinChannelSuccess has fired for the share connection, a screen item's
            // options are not sent, and its executeSuccess is left unchanged.
            if (item.videoSourceType == AgoraRteVideoSourceType.SCREEN && !shareStreamJoined.get()) {
                LogX.w(tag, "update screen stream not join channel")
                return
            }


            val resCode: Int
            // Example: if publishMicrophoneTrack is false, the engine gets true, then
            // muteLocalAudioStreamEx(true) runs, and the item's flag is put back to false. The
            // track stays published and only the mute state follows the requested flag.
            if (item.audioSourceType == AgoraRteAudioSourceType.MIC) {
                /*
                 * 麦克风轨道保持发布，通过静音控制是否推送音频
                 * */
                val publishMicrophoneTrack = item.mediaOption?.publishMicrophoneTrack ?: false
                item.mediaOption?.publishMicrophoneTrack = true
                resCode = rtcEngineEx.updateChannelMediaOptionsEx(
                    item.mediaOption,
                    item.connection
                )
                // The mute result is ignored, and resCode reflects only the options update.
                rtcEngineEx.muteLocalAudioStreamEx(
                    !publishMicrophoneTrack,
                    item.connection
                )
                // Restoring the flag keeps the caller's requested value in mediaOption, which
                // later updates and pause read.
                item.mediaOption?.publishMicrophoneTrack = publishMicrophoneTrack
            } else {
                resCode = rtcEngineEx.updateChannelMediaOptionsEx(
                    item.mediaOption, item.connection
                )
            }
            // A successful update also marks the connection as joined.
            if (AgoraRteResult.isSuccess(resCode)) {
                item.connectionIsJoin = true
                item.executeSuccess = true
                LogX.i(
                    tag, "update stream success, " +
                            "streamId:${item.connection?.localUid}"
                )
            } else {
                item.executeSuccess = false
                LogX.e(
                    tag,
                    "update stream failed, resCode:$resCode , " +
                            "streamId:${item.connection?.localUid}"
                )
            }
            // 屏幕共享流默认关闭低流功能
            if (item.videoSourceType == AgoraRteVideoSourceType.SCREEN) {
                // 关闭低流
                setScreenLowStream(item.connection?.localUid?.toString() ?: "", item.connection)
            }

        }

        // Sends DISABLE_SIMULCAST_STREAM together with a config built from the stream's high
        // encoder size and bitrate. This turns off the low stream for a screen connection.
        private fun setScreenLowStream(streamId: String, connection: RtcConnection?) {
            LogX.i(tag, "screenShare disable low stream : $streamId")
            val screenConfig = SimulcastStreamConfig()
            // isCamera is false, so a stream with no stored config falls back to
            // defaultScreenStreamConfig.
            val config = getVideoStreamConfig(streamId, false)
            screenConfig.dimensions.width = config.highVideoEncoderConfig.dimensions.width
            screenConfig.dimensions.height =  config.highVideoEncoderConfig.dimensions.height
            screenConfig.bitrate =  config.highVideoEncoderConfig.bitRate
            rtcEngineEx.setDualStreamModeEx(
                Constants.SimulcastStreamMode.DISABLE_SIMULCAST_STREAM,
                screenConfig,
                connection
            )
        }

        // Changing the encoder on a screen connection can bring its low stream back, so dual
        // stream mode is disabled again after each change.
        override fun onConnectionSetVideoEncoderConfig(item: AgoraRtcStreamPublishItem) {
            // 屏幕共享流设置编码配置后需要重新适配低流
            if (item.videoSourceType == AgoraRteVideoSourceType.SCREEN) {
                // 关闭低流
                setScreenLowStream(item.connection?.localUid?.toString() ?: "", item.connection)
            }

        }
    }

    init {
        // Registered during construction, so pool callbacks from the first publish already reach
        // the engine.
        publishPool.addObserver(poolObserver)
    }

    /**
     * Per-stream dual stream configs saved by setVideoEncoderConfig. A HashMap, unlike
     * streamLayerBitMaskMap.
     */
    private val videoStreamConfigs = HashMap<String, AgoraRteDualVideoStreamConfig>()

    fun getStreamLayerMask(streamId: String): Int {
        // With no stored mask, a stream counts as publishing only the LOW layer.
        return streamLayerBitMaskMap[streamId] ?: AgoraRteStreamLayer.LOW.layer
    }

    fun getVideoStreamConfig(streamId: String, isCamera : Boolean): AgoraRteDualVideoStreamConfig {

        // Uses the stored config for streamId if there is one, and otherwise the camera or screen
        // default passed to the constructor.
        return videoStreamConfigs[streamId] ?: (if (isCamera) defaultCameraStreamConfig else defaultScreenStreamConfig)
    }

    /**
     * Applies one encoder config to a published stream. The HIGH type sets the main encoder on the
     * connection, and any other type turns on the simulcast low stream with that size, bitrate and
     * frame rate.
     */
    internal fun setVideoEncoderConfig(
        streamId: String,
        config: AgoraRteVideoEncoderConfig,
        streamType: AgoraRteVideoStreamType,
        isOnlySetVideoConfig : Boolean = true,
        isSoftwareEncoder : Boolean = false
    ) {
        // Streams that are not in the pool are ignored. This is why publishVideo has to run before
        // adjustVideoProfileByStreamLayer.
        val item = publishPool.publishedStreams[streamId]
        if (item == null) {
            LogX.w(tag, "setVideoEncoderConfig ignore, not published stream streamId:$streamId")
            return
        }
        // The config is saved in videoStreamConfigs only when isOnlySetVideoConfig is false. Every
        // call from this class uses the default true, so it only pushes settings to the engine.
        if (!isOnlySetVideoConfig) {
            val isCamera = item.videoSourceType == AgoraRteVideoSourceType.CAMERA
            // A stream without a saved config starts from a copy of the default, which the other
            // streams share.
            val saved = videoStreamConfigs[streamId] ?: getVideoStreamConfig(streamId, isCamera).let { default ->
                AgoraRteDualVideoStreamConfig().apply {
                    enableDualStreamMode = default.enableDualStreamMode
                    highVideoEncoderConfig = default.highVideoEncoderConfig
                    lowVideoEncoderConfig = default.lowVideoEncoderConfig
                }
            }
            // The saved slot is high or low, matching streamType. The engine calls below use the
            // config parameter, not this local value.
            val config = if (streamType == AgoraRteVideoStreamType.HIGH) {
                saved.apply {
                    this.highVideoEncoderConfig = config
                }
            } else {
                saved.apply {
                    this.lowVideoEncoderConfig = config
                }
            }
            videoStreamConfigs[streamId] = config
        }

        // Without a connection on the item, a new one is built from channelId and streamId.
        // streamId must then parse as an Int, or toInt throws.
        val connection = item.connection ?: RtcConnection(channelId, streamId.toInt())
        LogX.iAPICallParameters(tag ,"setVideoEncoderConfig streamId:$streamId config:${GsonUtil.toJson(config)} streamType:$streamType isSoftwareEncoder:$isSoftwareEncoder")
        if (streamType == AgoraRteVideoStreamType.HIGH) {
            val videoDimensions = VideoEncoderConfiguration.VideoDimensions(config.dimensions.width, config.dimensions.height)
            val videoEncoderConfiguration = VideoEncoderConfiguration().apply {
                this.dimensions = videoDimensions
                this.frameRate = config.frameRate
                this.bitrate = config.bitRate
                this.mirrorMode = if (config.isMirror) AgoraRteMirrorMode.ENABLED.mirrorMode else AgoraRteMirrorMode.DISABLED.mirrorMode
                this.orientationMode = config.orientationMode.orientationMode
                this.degradationPrefer = config.degradationPreference.degradationPreference
                this.advanceOptions = VideoEncoderConfiguration.AdvanceOptions().apply {
                    // Only the HIGH branch uses isSoftwareEncoder. For the LOW type the flag is
                    // logged but has no effect.
                    this.encodingPreference = if (isSoftwareEncoder) VideoEncoderConfiguration.ENCODING_PREFERENCE.PREFER_SOFTWARE
                            else VideoEncoderConfiguration.ENCODING_PREFERENCE.PREFER_HARDWARE
                }
            }
            rtcEngineEx.setVideoEncoderConfigurationEx(
                videoEncoderConfiguration, connection
            )

        } else {
            // The LOW type always enables simulcast. Turning the low stream off goes through
            // enableLowStream or setScreenLowStream.
            val simulcastStreamMode =  Constants.SimulcastStreamMode.ENABLE_SIMULCAST_STREAM
            val simulcastConfig = SimulcastStreamConfig().apply {
                this.dimensions.width =  config.dimensions.width
                this.dimensions.height =  config.dimensions.height
                this.bitrate =  config.bitRate
                this.framerate =  config.frameRate
            }
            rtcEngineEx.setDualStreamModeEx(simulcastStreamMode, simulcastConfig, connection)
        }
    }

    /**
     * Only forwards the request to publisherObserver with a non-null sourceId. Pool state changes
     * only when executePublishLocalVideoStream runs.
     */
    fun publishLocalVideoStream(
        token: String?,
        streamId: String,
        sourceId: String?,
        type: AgoraRteVideoSourceType,
        streamLayerBitMask : Int,
        codec: AgoraRteVideoCodecType?
    ): Int {
        return publisherObserver.onLocalVideoStreamWillPublish(
            channelId, token,
            streamId, sourceId ?: "",
            type, streamLayerBitMask, codec
        )
    }

    /**
     * Records the video publish in the pool, saves the layer mask and then adjusts the encoders.
     * The order matters, because adjustVideoProfileByStreamLayer reads both the pool item and the
     * saved mask.
     */
    fun executePublishLocalVideoStream(
        token: String?,
        streamId: String,
        sourceId: String?,
        type: AgoraRteVideoSourceType,
        streamLayerBitMask: Int,
        codec: AgoraRteVideoCodecType?
    ): Int {

        LogX.i(tag, "executePublishLocalVideoStream: streamId:$streamId sourceId:$sourceId type:$type")

        if (type == AgoraRteVideoSourceType.NONE) {
            LogX.e(tag, "publish local video stream type is NONE")
            return errCode
        }

        // A camera stream takes its state from the shared camera state, with CLOSE when none is
        // known. A screen stream is always reported as OPEN.
        var deviceState = AgoraRteDeviceHelper.cameraState ?: AgoraRteMediaSourceState.CLOSE
        if (type == AgoraRteVideoSourceType.SCREEN) {
            deviceState = AgoraRteMediaSourceState.OPEN
        }

        publishPool.publishVideo(token, streamId, sourceId ?: "", type, deviceState, codec)

        streamLayerBitMaskMap[streamId] = streamLayerBitMask

        adjustVideoProfileByStreamLayer(streamId)

        return 0
    }

    /**
     * Like publishLocalVideoStream, this forwards to publisherObserver and leaves the pool
     * unchanged.
     */
    fun publishLocalAudioStream(
        token: String?,
        streamId: String,
        sourceId: String?,
        type: AgoraRteAudioSourceType,
        audioType: AgoraRteAudioType?
    ): Int {
        return publisherObserver.onLocalAudioStreamWillPublish(
            channelId, token,
            streamId, sourceId ?: "", type, audioType
        )
    }

    fun executePublishLocalAudioStream(
        token: String?,
        streamId: String,
        sourceId: String?,
        type: AgoraRteAudioSourceType,
        audioType: AgoraRteAudioType?
    ): Int {

        LogX.i(tag, "executePublishLocalAudioStream streamId:$streamId sourceId:$sourceId type:$type")

        if (type == AgoraRteAudioSourceType.NONE) {
            LogX.e(tag, "publish local audio stream type is NONE")
            return errCode
        }

        // Loopback audio is always reported as OPEN. Microphone audio uses the shared mic state,
        // with CLOSE when none is known.
        var deviceState = AgoraRteDeviceHelper.micState ?: AgoraRteMediaSourceState.CLOSE
        if (type == AgoraRteAudioSourceType.LOOPBACK) {
            deviceState = AgoraRteMediaSourceState.OPEN
        }

        publishPool.publishAudio(token, streamId, sourceId ?: "", type, deviceState, audioType)

        return 0
    }

    /**
     * Forwards the unpublish to publisherObserver. executeUnpublishLocalVideoStream performs it.
     */
    fun unpublishLocalVideoStream(streamId: String, type: AgoraRteVideoSourceType): Int {
        return publisherObserver.onLocalVideoStreamUnpublished(channelId, streamId, type)
    }

    fun executeUnpublishLocalVideoStream(streamId: String, type: AgoraRteVideoSourceType): Int {

        LogX.i(tag, "executeUnpublishLocalVideoStream streamId:$streamId type:$type")

        if (type == AgoraRteVideoSourceType.NONE) {
            LogX.e(tag, "unpublished local video stream type is NONE")
            return errCode
        }

        publishPool.unpublishVideo(streamId, type)

        // Removing the mask means any later adjustment treats the stream as LOW only.
        streamLayerBitMaskMap.remove(streamId)

        // Runs after unpublishing. If the pool still holds the item, the encoder is reset for a
        // LOW-only mask, and if not, the call returns early.
        adjustVideoProfileByStreamLayer(streamId)

        return 0
    }

    fun unpublishLocalAudioStream(streamId: String, type: AgoraRteAudioSourceType): Int {
        return publisherObserver.onLocalAudioStreamUnpublished(channelId, streamId, type)
    }

    /**
     * Removes the audio publish from the pool. Unlike the video path, it keeps no layer state.
     */
    fun executeUnpublishLocalAudioStream(streamId: String, type: AgoraRteAudioSourceType): Int {

        LogX.i(tag, "executeUnpublishLocalAudioStream streamId:$streamId type:$type")

        if (type == AgoraRteAudioSourceType.NONE) {
            LogX.e(tag, "unpublished local audio stream type is NONE")
            return errCode
        }

        val deviceState = AgoraRteDeviceHelper.micState
            ?: AgoraRteMediaSourceState.CLOSE

        publishPool.unpublishAudio(streamId, type, deviceState)

        return 0
    }


    /**
     *  根据码流类型调整大小流编码配置
     * @param streamId
     */
    fun adjustVideoProfileByStreamLayer(streamId: String) {
        val item = publishPool.publishedStreams[streamId]
        if (item == null) {
            LogX.w(tag, "ignore, not published stream streamId:$streamId")
            return
        }
        val isCamera = item.videoSourceType == AgoraRteVideoSourceType.CAMERA
        // The config is looked up by the connection's local uid as text, not by streamId. A null
        // connection gives the key "null", which falls back to the defaults.
        val dualVideoStreamConfig = getVideoStreamConfig("" + item.connection?.localUid, isCamera)
        val currentBitmask = streamLayerBitMaskMap[streamId] ?: AgoraRteStreamLayer.LOW.layer
        LogX.i(tag, "currentBitmask: ${currentBitmask} || low:${AgoraRteStreamLayer.isContain(currentBitmask, AgoraRteStreamLayer.LOW.layer)} high:${AgoraRteStreamLayer.isContain(currentBitmask, AgoraRteStreamLayer.HIGH.layer)}")

        // Example: a mask equal to LOW alone goes here. A mask with both LOW and HIGH goes to the
        // middle branch. Any other mask, including LOW plus some bit other than HIGH, goes to the
        // last branch.
        if (currentBitmask == AgoraRteStreamLayer.LOW.layer) {
            if (dualVideoStreamConfig.enableDualStreamMode) { // 只设置低流配置,设置为高流，并开启软编
                LogX.i(tag, "setStreamLayer: low（only）")
                // With dual stream on, the low config is sent as the main HIGH encoder using
                // software encoding, and simulcast is then disabled. Only one small stream goes
                // out.
                setVideoEncoderConfig(streamId, dualVideoStreamConfig.lowVideoEncoderConfig, AgoraRteVideoStreamType.HIGH, isSoftwareEncoder = true)
                enableLowStream(false, streamId)
            } else { // 只设置高流配置,设置为高流
                LogX.i(tag, "setStreamLayer: high （no open low stream）")
                setVideoEncoderConfig(streamId, dualVideoStreamConfig.highVideoEncoderConfig, AgoraRteVideoStreamType.HIGH)
            }
        } else if (AgoraRteStreamLayer.isContain(
                currentBitmask,
                AgoraRteStreamLayer.LOW.layer
            ) && AgoraRteStreamLayer.isContain(
                currentBitmask,
                AgoraRteStreamLayer.HIGH.layer
            )
        ) { // 高低流都开启
            LogX.i(tag, "setStreamLayer: low & high")
            // The HIGH call must use the main encoder config, and the LOW call then enables
            // simulcast with the low config. Here isSoftwareEncoder has no effect for LOW.
            setVideoEncoderConfig(streamId, dualVideoStreamConfig.highVideoEncoderConfig, AgoraRteVideoStreamType.HIGH)
            setVideoEncoderConfig(streamId, dualVideoStreamConfig.lowVideoEncoderConfig, AgoraRteVideoStreamType.LOW, isSoftwareEncoder = true)
        } else { // 只显示高流，设置高流配置,不开启低流
            LogX.i(tag, "setStreamLayer: high（only）")
            setVideoEncoderConfig(streamId, dualVideoStreamConfig.highVideoEncoderConfig, AgoraRteVideoStreamType.HIGH)
            enableLowStream(false, streamId)
        }
    }

    /**
     *  开启或关闭低流
     */
    fun enableLowStream(enable: Boolean, streamId: String) {
        // Streams that are not in the pool are ignored, so this does nothing before publishVideo.
        val item = publishPool.publishedStreams[streamId]
        if (item == null) {
            LogX.w(tag, "ignore, not published stream streamId:$streamId")
            return
        }
        val simulcastStreamMode =  if(enable) Constants.SimulcastStreamMode.ENABLE_SIMULCAST_STREAM else  Constants.SimulcastStreamMode.DISABLE_SIMULCAST_STREAM
        val isCamera = item.videoSourceType == AgoraRteVideoSourceType.CAMERA
        // Both enabling and disabling send the low encoder settings, looked up by the connection's
        // local uid in the same way as adjustVideoProfileByStreamLayer.
        val config = getVideoStreamConfig("" + item.connection?.localUid, isCamera).lowVideoEncoderConfig
        val simulcastConfig = SimulcastStreamConfig().apply {
            this.dimensions.width = config.dimensions.width
            this.dimensions.height = config.dimensions.height
            this.bitrate = config.bitRate
            this.framerate = config.frameRate
        }
        rtcEngineEx.setDualStreamModeEx(simulcastStreamMode, simulcastConfig, item.connection)
        LogX.i(tag, "enableLowStream enable:$enable")
    }


    /**
     * Saves each new screen capture state. On a change, it republishes screen video while
     * capturing, or loopback audio while sharing, for items already marked as published.
     */
    fun onScreenCaptureStateChanged(data: AgoraRtcScreenCaptureData) {
        // Returns on an equal object, or on a state with the same state and reason. The data
        // changes, and streams are republished, only when one of these two fields differs.
        if (screenCaptureStateData == data) {
            return
        }

        if (screenCaptureStateData != null && screenCaptureStateData!!.state == data.state && screenCaptureStateData!!.reason == data.reason) {
            return
        }

        LogX.i(tag, "on screen capture state changed, data:$data")

        // Saved before republishing, so poolObserver no longer blocks joins once this is set.
        screenCaptureStateData = data

        val items = publishPool.publishedStreams
        // isScreenCapturing is checked first. When both flags are true, only screen video is
        // republished.
        if (data.isScreenCapturing) {
            for ((streamId, stream) in items) {
                if (stream.videoSourceType != AgoraRteVideoSourceType.SCREEN) {
                    continue
                }

                if (stream.videoHasPublished) {
                    publishLocalVideoStream(
                        stream.token, streamId,
                        stream.videoSourceId ?: "",
                        stream.videoSourceType,
                        getStreamLayerMask(streamId),
                        stream.codec
                    )
                }
            }
        } else if (data.isScreenSharing) {
            // Only items whose audio source is LOOPBACK and already marked as published are sent
            // again.
            for ((streamId, stream) in items) {
                if (stream.audioSourceType != AgoraRteAudioSourceType.LOOPBACK) {
                    continue
                }

                if (stream.audioHasPublished) {
                    publishLocalAudioStream(
                        stream.token, streamId,
                        stream.audioSourceId ?: "",
                        stream.audioSourceType,
                        stream.audioType
                    )
                }
            }
        }
    }

    /**
     * Saves a new token on the item and republishes whichever of its tracks are already marked as
     * published, so a join skipped for a missing token can happen now.
     */
    fun onScreenShareTokenReceived(streamId: String, token: String) {
        val items = publishPool.publishedStreams
        val item = items[streamId]
        if (item == null) {
            LogX.w(tag, "onScreenShareTokenReceived, not published stream streamId:$streamId")
            return
        }

        LogX.i(tag, "onScreenShareTokenReceived, streamId:$streamId")

        item.token = token
        if (item.videoHasPublished) {
            publishLocalVideoStream(
                item.token, streamId,
                item.videoSourceId ?: "",
                item.videoSourceType,
                getStreamLayerMask(streamId),
                item.codec
            )
        }
        if (item.audioHasPublished) {
            publishLocalAudioStream(
                item.token, streamId,
                item.audioSourceId ?: "",
                item.audioSourceType,
                item.audioType
            )
        }
    }

    /**
     * Set by pause and cleared by resume, so resume only acts after a pause.
     */
    private var isPaused : Boolean = false

    fun resume() {
        LogX.i(tag, "resume isPaused:$isPaused" )

        // A resume without an earlier pause only logs.
        if (isPaused) {
            isPaused = false

            val items = publishPool.publishedStreams

            for ((streamId, item) in items) {
                LogX.i(tag, "publishLocalVideoStream $item")
                if (item.videoHasPublished) {
                    // executeSuccess is cleared before each republish, so the item counts as not
                    // applied until the engine reports a result.
                    item.executeSuccess = false
                    publishLocalVideoStream(
                        item.token, streamId,
                        item.videoSourceId ?: "",
                        item.videoSourceType,
                        getStreamLayerMask(streamId),
                        item.codec
                    )
                }

                if (item.audioHasPublished) {
                    item.executeSuccess = false
                    publishLocalAudioStream(
                        item.token, streamId,
                        item.audioSourceId ?: "",
                        item.audioSourceType,
                        item.audioType
                    )
                }
            }
        }
    }

    /**
     * Turns off all four publish flags on every item and sends the options right away. Items stay
     * in the pool, and their published markers are kept for resume.
     */
    fun pause() {
        LogX.i(tag, "pause")

        isPaused = true

        val items = publishPool.publishedStreams
        for ((_, item) in items) {

            item.mediaOption?.publishMicrophoneTrack = false

            item.mediaOption?.publishCameraTrack = false

            item.mediaOption?.publishScreenCaptureVideo = false

            item.mediaOption?.publishScreenCaptureAudio = false

            // This goes to the engine directly and bypasses onUpdateChannelOptions. Microphone
            // items are therefore stopped through publishMicrophoneTrack, not muted, and the
            // result is not checked.
            rtcEngineEx.updateChannelMediaOptionsEx(item.mediaOption, item.connection)

        }
    }
}
