/*
 * Implements media control over an AbsAgoraRtcClient. It lazily builds and caches camera,
 * microphone, screen and loopback tracks keyed by deviceId, and creates custom encoded-video and
 * custom audio tracks on demand. Speaker, route and volume calls go to the engine, and their int
 * codes become AgoraRteError through AgoraRteResult.handleResult. State events from tracks and
 * from the RTC client are relayed to a list of internal observers, with each track event tagged by
 * a video or audio source type. Construction registers the client observer, applies the
 * high-stream encoder config to the default camera and observes the default tracks; release undoes
 * these steps and releases and clears the custom tracks.
 */
package io.agora.agoracore.rte2.pub.track

import android.content.Context
import io.agora.agoracore.rte2.code.ErrorCodeModule
import io.agora.agoracore.rte2.code.ErrorCodeService
import io.agora.agoracore.rte2.internal.api.AbsAgoraRtcClient
import io.agora.agoracore.rte2.internal.bean.AgoraRtcCameraCaptureParams
import io.agora.agoracore.rte2.internal.bean.AgoraRtcDeviceInfo
import io.agora.agoracore.rte2.observer.AgoraRtcClientObserver
import io.agora.agoracore.rte2.pub.bean.AgoraAudioOutputRouting
import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioRouteMode
import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioSourceType
import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioTrackConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteEngineConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteMediaSourceState
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoCodecType
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoSourceType
import io.agora.agoracore.rte2.pub.track.api.AbsCameraVideoTrack
import io.agora.agoracore.rte2.pub.track.api.AbsMicrophoneAudioTrack
import io.agora.agoracore.rte2.pub.track.api.AgoraRteAudioEffectEnhancer
import io.agora.agoracore.rte2.pub.track.api.AgoraRteCustomAudioTrack
import io.agora.agoracore.rte2.pub.track.api.AgoraRteCustomAudioTrackObserver
import io.agora.agoracore.rte2.pub.track.api.AgoraRteCustomEncodedVideoTrack
import io.agora.agoracore.rte2.pub.track.api.AgoraRteCustomEncodedVideoTrackObserver
import io.agora.agoracore.rte2.pub.track.api.AgoraRteLoopbackTrack
import io.agora.agoracore.rte2.pub.track.api.AgoraRteMediaControl
import io.agora.agoracore.rte2.pub.track.api.AgoraRteScreenTrack
import io.agora.agoracore.rte2.pub.track.api.AgoraRteVideoEffectEnhancer
import io.agora.agoracore.rte2.pub.track.observer.AgoraRteCameraTrackObserver
import io.agora.agoracore.rte2.pub.track.observer.AgoraRteInternalMediaControlObserver
import io.agora.agoracore.rte2.pub.track.observer.AgoraRteLoopbackTrackObserver
import io.agora.agoracore.rte2.pub.track.observer.AgoraRteMicrophoneTrackObserver
import io.agora.agoracore.rte2.pub.track.observer.AgoraRteScreenVideoTrackObserver
import io.agora.agoracore.rte2.pub.track.utils.AgoraRteTrackUtils
import io.agora.agoracore.rte2.utils.AgoraAudioHelper
import io.agora.agoracore.rte2.utils.AgoraRteResult
import io.agora.agoracore.rte2.utils.LogX
import io.agora.core.common.error.AgoraRteError
import io.agora.core.common.obs.FcrCallback
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap

/**
 * The config is handed to every camera and microphone track built here, and its dual-camera high
 * encoder settings also become the default camera's capture params in init.
 */
internal class AgoraRteMediaControlImpl(
    var context: Context,
    var rtcClient: AbsAgoraRtcClient,
    var config: AgoraRteEngineConfig
) : AgoraRteMediaControl() {
    private val TAG = "AgoraRteMediaControl"

    /**
     * Holds one camera track per deviceId. Entries are added only by getCameraVideoTrack and are
     * never removed, not even by release.
     */
    private var cameraVideoTrackMap = hashMapOf<String, AbsCameraVideoTrack>()
    private var microphoneAudioTrackMap = hashMapOf<String, AbsMicrophoneAudioTrack>()
    /**
     * Each enhancer is null until its getter first runs, and is then reused for the life of this
     * object.
     */
    private var videoEffectEnhancer: AgoraRteVideoEffectEnhancer? = null
    private var audioEffectEnhancer: AgoraRteAudioEffectEnhancer? = null

    //屏幕共享，内录
    private var screenShareTrackMap = hashMapOf<String, AgoraRteScreenTrack>()
    /**
     * Loopback tracks get no observer when built; only the default one gets loopbackTrackObserver,
     * in init.
     */
    private var loopbackTrackMap = hashMapOf<String, AgoraRteLoopbackTrack>()

    //RtcEngine init之后，这里才有属性
    private val customEncodedVideoTrackMap = ConcurrentHashMap<String, AgoraRteCustomEncodedVideoTrack>()

    //RtcEngine init之后，这里才有属性
    private val customAudioTrackMap = ConcurrentHashMap<String, AgoraRteCustomAudioTrack>()

    /**
     * Null until the client reports a route or getAudioOutputRouting fills it from the headset
     * check. After that, only client routing updates change it.
     */
    private var audioOutputRouting: AgoraAudioOutputRouting? = null
    /**
     * addInternalMediaControlObserver keeps this list free of duplicates, and every relay below
     * notifies the observers in insertion order.
     */
    private val internalMediaControlObservers = ArrayList<AgoraRteInternalMediaControlObserver>()

    /**
     * Registered with rtcClient in init and removed in release. Connection-abort and audio-mixing
     * callbacks only reach super; routing, system device and output-volume events are passed on
     * through forEachObserver.
     */
    private val clientObserver = object : AgoraRtcClientObserver {
        override fun onConnectionAborted() {
            super.onConnectionAborted()

        }

        override fun onAudioOutputRoutingUpdated(state: AgoraAudioOutputRouting) {
            super.onAudioOutputRoutingUpdated(state)

            // Once any update has been cached here, getAudioOutputRouting returns the client's
            // value instead of its headset-based fallback.
            audioOutputRouting = state
            forEachObserver {
                it.onAudioRouteUpdated(state)
            }
        }

        // Unlike the neighbouring overrides, this one and the microphone one below forward to
        // observers without calling super first.
        override fun onSystemSelectedSpeakerChanged(speaker: AgoraRtcDeviceInfo) {
            forEachObserver {
                it.onSystemSelectedSpeakerChanged(speaker)
            }
        }

        override fun onSystemSelectedMicrophoneChanged(micro: AgoraRtcDeviceInfo) {
            forEachObserver {
                it.onSystemSelectedMicrophoneChanged(micro)
            }
        }

        override fun onOutputVolumeIndicationUpdated(volume: Int) {
            super.onOutputVolumeIndicationUpdated(volume)
            forEachObserver {
                it.onOutputVolumeIndicationUpdated(volume)
            }
        }

        override fun onAudioMixingFinished() {
            super.onAudioMixingFinished()

        }

        override fun onAudioMixingStateChanged(state: Int, errorCode: Int) {
            super.onAudioMixingStateChanged(state, errorCode)

        }
    }

    /**
     * One instance serves every screen track that getScreenTrack builds, so each track's events
     * arrive tagged SCREEN under its own sourceId.
     */
    private val screenVideoTrackObserver = object : AgoraRteScreenVideoTrackObserver {
        override fun onScreenCaptureStateUpdated(sourceId: String, state: AgoraRteMediaSourceState) {
            internalMediaControlObservers.forEach {
                it.onTrackVideoStateUpdated(sourceId, AgoraRteVideoSourceType.SCREEN, state)
            }
        }

    }

    private val cameraTrackObserver = object : AgoraRteCameraTrackObserver {
        /**
         *
         * @param deviceId String
         * @param state AgoraRteMediaSourceState
         */
        override fun onCameraStateUpdated(deviceId: String, state: AgoraRteMediaSourceState) {
            // The camera's deviceId is passed on as the source id, tagged CAMERA.
            internalMediaControlObservers.forEach {
                it.onTrackVideoStateUpdated(deviceId, AgoraRteVideoSourceType.CAMERA, state)
            }
        }
    }

    private val micTrackObserver = object : AgoraRteMicrophoneTrackObserver {
        override fun onMicStateUpdated(deviceId: String, state: AgoraRteMediaSourceState) {
            internalMediaControlObservers.forEach {
                it.onTrackAudioStateUpdated(deviceId, AgoraRteAudioSourceType.MIC, state)
            }
        }

        // Volume indications stop at super, so internal observers never receive microphone volume
        // through this observer.
        override fun onAudioVolumeIndicationUpdated(deviceId: String, volume: Int, totalVolume: Int) {
            super.onAudioVolumeIndicationUpdated(deviceId, volume, totalVolume)
        }
    }

    private val loopbackTrackObserver = object : AgoraRteLoopbackTrackObserver {
        override fun onLoopbackRecordingStateUpdated(deviceId: String, state: AgoraRteMediaSourceState) {
            internalMediaControlObservers.forEach {
                // Loopback state is reported as an audio source of type LOOPBACK, keyed by
                // deviceId.
                it.onTrackAudioStateUpdated(deviceId, AgoraRteAudioSourceType.LOOPBACK, state)
            }
        }
    }

    /**
     * The step order matters. The default camera and microphone are the first entries of their
     * device lists, so construction throws if either list is empty.
     */
    init {
        rtcClient.addObserver(clientObserver)
        // Only the high-stream encoder config is used: its dimensions, frame rate and mirror flag
        // become the capture params of the default camera's deviceId.
        val cfg = config.dualCameraVideoStreamConfig.highVideoEncoderConfig
        val cameraParams = AgoraRtcCameraCaptureParams(
            cfg.dimensions,
            cfg.frameRate,
            cfg.isMirror
        )

        //设置默认摄像头以承接外部采集参数
        rtcClient.sourceManager.setCameraCaptureParams(getCameraVideoTrack().deviceId, cameraParams)

        //添加默认的三个轨道状态监听
        getCameraVideoTrack().addObserver(cameraTrackObserver)
        // Only the default camera, microphone and loopback tracks are observed here (screen tracks
        // when getScreenTrack makes them). Camera and microphone tracks fetched later by deviceId
        // report no state to internal observers unless someone attaches an observer.
        getMicrophoneAudioTrack().addObserver(micTrackObserver)
        getLoopbackTrack().addObserver(loopbackTrackObserver)
    }

    override fun setAudioRouteMode(mode: AgoraRteAudioRouteMode): AgoraRteError? {
        LogX.iAPICallParameters(TAG, "mode:$mode")
        // A null engine is not skipped: AgoraRteResult.errorCode() supplies the code instead, and
        // handleResult maps it under RTC_SDK and Rte_MediaControl like any engine result.
        val code = rtcClient.getRtcEngine()?.setRouteInCommunicationMode(mode.value) ?: AgoraRteResult.errorCode()
        return AgoraRteResult.handleResult(
            ErrorCodeService.RTC_SDK,
            ErrorCodeModule.Rte_MediaControl,
            code
        )
    }

    override fun setEnableSpeaker(enable: Boolean): AgoraRteError? {
        LogX.iAPICallParameters(TAG, "enable:$enable")
        // The null-engine handling is the same as in setAudioRouteMode.
        val code = rtcClient.getRtcEngine()?.setEnableSpeakerphone(enable) ?: AgoraRteResult.errorCode()
        return AgoraRteResult.handleResult(
            ErrorCodeService.RTC_SDK,
            ErrorCodeModule.Rte_MediaControl,
            code
        )
    }

    override val isSpeakerEnabled: Boolean get() {
        // Returns false when there is no engine, so false can mean either a disabled speakerphone
        // or no engine.
        return rtcClient.getRtcEngine()?.isSpeakerphoneEnabled() ?: false
    }

    /**
     * 获取预设的或者新建的视频轨
     * @return AbsCameraVideoTrack
     */
    override fun getCameraVideoTrack(): AbsCameraVideoTrack {
        // Indexing the list with [0] throws IndexOutOfBoundsException when no camera is listed.
        // The list is read again on every call, so the default follows whatever device is first at
        // that moment.
        val deviceId = getCameraList()[0].deviceId
        return getCameraVideoTrack(deviceId)
    }

    /**
     * 获取指定的或者新建的视频轨
     * @param deviceId String
     * @return AbsCameraVideoTrack
     */
    override fun getCameraVideoTrack(deviceId: String): AbsCameraVideoTrack {
        // Get-or-create: the first call for a deviceId builds the track with this client and
        // config and caches it, and later calls return the same instance. For example, two calls
        // with the same id yield one track, and a second id adds another.
        var track = cameraVideoTrackMap[deviceId]
        if (track == null) {
            track = AgoraRteCameraTrack(deviceId, rtcClient, config)
            cameraVideoTrackMap[deviceId] = track
        }
        return track

    }

    override fun getMicrophoneAudioTrack(): AbsMicrophoneAudioTrack {
        // Same pattern as the default camera: the first listed microphone, with an empty list
        // throwing IndexOutOfBoundsException.
        val deviceId = getMicrophoneList()[0].deviceId
        return getMicrophoneAudioTrack(deviceId)
    }

    override fun getMicrophoneAudioTrack(deviceId: String): AbsMicrophoneAudioTrack {
        var track = microphoneAudioTrackMap[deviceId]
        if (track == null) {
            track = AgoraRteMicrophoneTrack(deviceId, rtcClient, config)
            microphoneAudioTrackMap[deviceId] = track
        }
        return track
    }

    override fun getScreenTrack(): AgoraRteScreenTrack {
        // The default screen id comes from the source manager's screen info instead of from a
        // list.
        val deviceId = getScreenInfo().deviceId
        return getScreenTrack(deviceId)
    }

    override fun getScreenTrack(deviceId: String): AgoraRteScreenTrack {
        // One screen track per deviceId. The deviceId is only the map key, because the track
        // itself is built from rtcClient alone. Each new track reports to internal observers.
        var track = screenShareTrackMap[deviceId]
        if (track == null) {
            track = AgoraRteScreenTrackImpl(rtcClient)
            track.addObserver(screenVideoTrackObserver)
            screenShareTrackMap[deviceId] = track
        }
        return track
    }

    override fun getVideoEffectEnhancer(): AgoraRteVideoEffectEnhancer {
        // The !! cannot fail here, because the field is set to a non-null instance just above when
        // it was null, and nothing sets it back to null.
        if (videoEffectEnhancer == null) {
            videoEffectEnhancer = AgoraRteVideoEffectEnhancerImpl(rtcClient)
        }
        return videoEffectEnhancer!!
    }

    override fun getAudioEffectEnhancer(): AgoraRteAudioEffectEnhancer {
        if (audioEffectEnhancer == null) {
            audioEffectEnhancer = AgoraRteAudioEffectEnhancerImpl(rtcClient)
        }
        return audioEffectEnhancer!!
    }

    /**
     * 获取所有可用的摄像头
     * @return List<AgoraRtcDeviceInfo>
     */
    override fun getCameraList(): List<AgoraRtcDeviceInfo> {
        return rtcClient.sourceManager.getCameraList()
    }

    /**
     * 获取所有可用的麦克风
     * @return List<AgoraRtcDeviceInfo>
     */
    override fun getMicrophoneList(): List<AgoraRtcDeviceInfo> {
        return rtcClient.sourceManager.getMicList()
    }

    /**
     * 获取屏幕共享的设备信息
     * @return AgoraRtcDeviceInfo
     */
    override fun getScreenInfo(): AgoraRtcDeviceInfo {
        return rtcClient.sourceManager.getScreenInfo()
    }

    override fun getLoopbackInfo(): AgoraRtcDeviceInfo {
        return rtcClient.sourceManager.getLoopbackInfo()
    }

    override fun adjustPlaybackAudioVolume(volume: Int): AgoraRteError? {
        LogX.iAPICallParameters(TAG, "volume:$volume")
        // The volume goes to the engine unchanged; no range is checked here.
        val code = rtcClient.getRtcEngine()?.adjustPlaybackSignalVolume(volume) ?: AgoraRteResult.errorCode()
        return AgoraRteResult.handleResult(
            ErrorCodeService.RTC_SDK,
            ErrorCodeModule.Rte_MediaControl,
            code
        )
    }

    /**
     * 启用音量提示
     * @param interval Int 单位：毫秒,回调时间间隔
     * @param smooth Int 移动平均窗口，该参数设置音量提示的平滑因子控制回调灵敏度。
     */
    override fun enableAudioVolumeIndication(interval: Int, smooth: Int) {
        LogX.iAPICallParameters(TAG, "interval:$interval smooth:$smooth")
        // The third engine argument is always false. There is no result, and nothing happens when
        // the engine is null.
        rtcClient.getRtcEngine()?.enableAudioVolumeIndication(interval, smooth, false)
    }

    override fun adjustOutputVolume(volume: Int): AgoraRteError? {
        LogX.iAPICallParameters(TAG, "volume:$volume")
        // This goes through rtcClient rather than getRtcEngine(), so there is no null-engine
        // fallback here; the int result is mapped the same way.
        val code = rtcClient.adjustOutputVolume(volume)
        return AgoraRteResult.handleResult(
            ErrorCodeService.RTC_SDK,
            ErrorCodeModule.Rte_MediaControl,
            code
        )
    }

    override fun getAudioOutputRouting(): AgoraAudioOutputRouting {
        // Fallback before any route update: HEADSET if AgoraAudioHelper reports a connected
        // headset, otherwise SPEAKER. The value is cached, so a headset change is only seen once
        // the client sends its next routing update.
        if (audioOutputRouting == null) {
            audioOutputRouting = if (AgoraAudioHelper.isHeadsetConnected(context)) {
                AgoraAudioOutputRouting.HEADSET
            } else {
                AgoraAudioOutputRouting.SPEAKER
            }
        }
        return this.audioOutputRouting!!
    }

    override fun getLoopbackTrack(): AgoraRteLoopbackTrack {
        return getLoopbackTrack(getLoopbackInfo().deviceId)
    }

    override fun getLoopbackTrack(deviceId: String): AgoraRteLoopbackTrack {
        var track = loopbackTrackMap[deviceId]
        // As with screen tracks, the track is built from rtcClient alone and deviceId serves only
        // as the map key.
        if (track == null) {
            track = AgoraRteLoopbackTrackImpl(rtcClient)
            loopbackTrackMap[deviceId] = track
        }
        return track
    }

    /**
     * 获取系统当前选中的麦克风
     * @return AgoraRtcDeviceInfo?
     */
    override fun getSystemSelectedMicrophone(): AgoraRtcDeviceInfo? {
        return rtcClient.getSystemSelectedMicrophone()
    }

    /**
     * 获取系统当前选中的扬声器
     * @return AgoraRtcDeviceInfo?
     */
    override fun getSystemSelectedSpeaker(): AgoraRtcDeviceInfo? {
        return rtcClient.getSystemSelectedSpeaker()
    }

    override fun addInternalMediaControlObserver(internalMediaControlObserver: AgoraRteInternalMediaControlObserver) {
        // The contains check makes repeated adds no-ops, so an observer gets each event once.
        if (!internalMediaControlObservers.contains(internalMediaControlObserver)) {
            internalMediaControlObservers.add(internalMediaControlObserver)
        }
    }

    override fun removeInternalMediaControlObserver(internalMediaControlObserver: AgoraRteInternalMediaControlObserver) {
        internalMediaControlObservers.remove(internalMediaControlObserver)
    }

    override fun removeAllInternalMediaControlObservers() {
        internalMediaControlObservers.clear()
    }

    override fun createCustomEncodedVideoTrack(codecType: AgoraRteVideoCodecType): AgoraRteCustomEncodedVideoTrack {
        // Throws IllegalStateException when there is no engine, instead of returning a track.
        val rtcEngine = rtcClient.getRtcEngine() ?: throw IllegalStateException("RtcEngine is not initialized")
        val track = AgoraRteCustomEncodedVideoTrackImpl(codecType, rtcEngine)
        // A fresh observer is made for each custom track. It reports state tagged CAMERA with the
        // track's sourceId, and it does not pass on the callback's codecType.
        val observer = object : AgoraRteCustomEncodedVideoTrackObserver {
            override fun onCustomEncodedVideoTrackStateUpdated(sourceId: String, codecType: AgoraRteVideoCodecType, state: AgoraRteMediaSourceState) {
                internalMediaControlObservers.forEach {
                    it.onTrackVideoStateUpdated(sourceId, AgoraRteVideoSourceType.CAMERA, state)
                }
            }
        }
        track.addObserver(observer)
        // The track is registered twice under its sourceId. This map backs
        // getCustomEncodedVideoTrack and release, and AgoraRteTrackUtils.videoCodecMap is the
        // second registration; release clears only this map.
        customEncodedVideoTrackMap[track.sourceId] = track
        //新增的customEncodedVideoSource需要注册到相关方法中
        AgoraRteTrackUtils.videoCodecMap[track.sourceId] = track
        return track
    }

    override fun getCustomEncodedVideoTrack(sourceId: String): AgoraRteCustomEncodedVideoTrack? {
        return customEncodedVideoTrackMap[sourceId]
    }

    override fun createCustomAudioTrack(config: AgoraRteAudioTrackConfig): AgoraRteCustomAudioTrack {
        val rtcEngine = rtcClient.getRtcEngine() ?: throw IllegalStateException("RtcEngine is not initialized")
        val track = AgoraRteCustomAudioTrackImpl(config, rtcEngine)
        // Custom audio state is reported as MIC, the same type the microphone track uses, so
        // observers tell them apart only by sourceId.
        val observer = object : AgoraRteCustomAudioTrackObserver {
            override fun onCustomAudioTrackStateUpdated(sourceId: String, config: AgoraRteAudioTrackConfig, state: AgoraRteMediaSourceState) {
                internalMediaControlObservers.forEach {
                    it.onTrackAudioStateUpdated(sourceId, AgoraRteAudioSourceType.MIC, state)
                }
            }
        }
        track.addObserver(observer)
        // The same two-place registration as custom video: this map for lookup and release, and
        // AgoraRteTrackUtils.audioTrackMap under the same sourceId.
        customAudioTrackMap[track.sourceId] = track
        //新增的customAudioTrack需要注册到相关方法中
        AgoraRteTrackUtils.audioTrackMap[track.sourceId] = track
        return track
    }

    override fun getCustomAudioTrack(sourceId: String): AgoraRteCustomAudioTrack? {
        return customAudioTrackMap[sourceId]
    }

    /**
     * Teardown order: the client observer is detached first, then the default track observers,
     * then all internal observers, and finally the custom tracks are released and cleared.
     */
    override fun release(callback: FcrCallback<Any>?) {
        super.release(callback)
        LogX.iAPICallParameters(TAG, "release $callback")
        rtcClient.removeObserver(clientObserver)
        //取消默认的轨道监听
        getCameraVideoTrack().removeObserver(cameraTrackObserver)
        getMicrophoneAudioTrack().removeObserver(micTrackObserver)
        getLoopbackTrack().removeObserver(loopbackTrackObserver)
        removeAllInternalMediaControlObservers()

        // Each custom track is released before its map is cleared. The camera, microphone, screen
        // and loopback tracks are not released here and stay in their maps.
        for ((_, value) in customEncodedVideoTrackMap) {
            value.release()
        }
        customEncodedVideoTrackMap.clear()

        for ((_, value) in customAudioTrackMap) {
            value.release()
        }
        customAudioTrackMap.clear()
    }
}
