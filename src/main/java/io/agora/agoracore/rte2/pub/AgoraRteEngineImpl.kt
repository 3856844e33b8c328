/*
 * Builds the RTC client, RTM client, monitor, access-point detector and device-state syncer behind
 * an RTE engine, wiring them together at construction from the engine config and
 * AgoraParametersManager parameters. Every scene from createScene shares the same clients and is
 * kept in a map by scene id, while media control is created only on first request. RTM connection
 * states pass through monitor observers, and an ABORTED state leads to logout. Scenes ask the
 * engine to compare a stream's reported source state with the local track state, and differences
 * are pushed to the server. Parameter changes are merged into config and reapplied to the clients,
 * and release frees the clients on a background thread.
 */
package io.agora.agoracore.rte2.pub

import android.content.Context

import io.agora.agoracore.rte2.code.ErrorCodeModule
import io.agora.agoracore.rte2.http.AgoraCustomPayload
import io.agora.agoracore.rte2.http.AgoraCustomPeerMessage2
import io.agora.agoracore.rte2.http.AgoraRteMessageService
import io.agora.agoracore.rte2.http.AgoraRteRequestManager
import io.agora.agoracore.rte2.http.bean.AgoraStreamDeviceStateSyncReq
import io.agora.agoracore.rte2.internal.AgoraRtcClient
import io.agora.agoracore.rte2.internal.AgoraRteApDetector
import io.agora.agoracore.rte2.internal.AgoraRtmClient
import io.agora.agoracore.rte2.internal.bean.AgoraRtcCameraCaptureParams
import io.agora.agoracore.rte2.internal.bean.AgoraRtcScreenCaptureParams
import io.agora.agoracore.rte2.internal.bean.AgoraRteConnectionState
import io.agora.agoracore.rte2.internal.parameters.AgoraParametersManager
import io.agora.agoracore.rte2.observer.AgoraRteMonitorObserver
import io.agora.agoracore.rte2.observer.AgoraRtmClientObserver
import io.agora.agoracore.rte2.pub.api.AgoraRteEngine
import io.agora.agoracore.rte2.pub.api.AgoraRteMonitor
import io.agora.agoracore.rte2.pub.api.AgoraRteScene
import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioSourceType
import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioType
import io.agora.agoracore.rte2.pub.bean.AgoraRteDualVideoStreamConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteEngineConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteMediaSourceState
import io.agora.agoracore.rte2.pub.bean.AgoraRtePerformanceInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteSceneConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoSourceType
import io.agora.agoracore.rte2.pub.track.AgoraRteMediaControlImpl
import io.agora.agoracore.rte2.pub.track.api.AgoraRteMediaControl
import io.agora.agoracore.rte2.pub.track.observer.AgoraRteSceneInternalObserver
import io.agora.agoracore.rte2.pub.track.utils.AgoraRteTrackUtils
import io.agora.agoracore.rte2.utils.AgoraLogDeleteUtil
import io.agora.agoracore.rte2.utils.AgoraSynDeviceStateManager
import io.agora.agoracore.rte2.utils.LogX
import io.agora.core.common.error.AgoraRteError
import io.agora.core.common.http.app.HttpCallback
import io.agora.core.common.http.bean.HttpBaseRes
import io.agora.core.common.http.interceptor.FcrHttpHeaderManager
import io.agora.core.common.obs.AgoraCallback
import io.agora.core.common.obs.FcrCallback
import io.agora.core.common.utils.CoroutinesHelper
import io.agora.core.common.utils.GsonUtil

import java.io.File
import java.util.concurrent.ConcurrentHashMap

class AgoraRteEngineImpl(context: Context, config: AgoraRteEngineConfig) :
    AgoraRteEngine(context, config) {

    companion object {
        private const val TAG = "AgoraRteEngine"
    }

    private val rtcClient: AgoraRtcClient
    private val rtmClient: AgoraRtmClient
    /**
     * Stays null until getMediaControl is first called; onCheckMediaSourceState reads this field
     * directly, so until then every track lookup there yields null.
     */
    private var mediaControl: AgoraRteMediaControl? = null
    /**
     * Keyed by sceneId; a second createScene with the same id replaces the earlier entry, and
     * release leaves every scene still held here.
     */
    private val sceneMap: ConcurrentHashMap<String, AgoraRteScene>
    private val monitor: AgoraRteMonitor
    private val rtmLogFileSize: Int
    private val rteApDetector: AgoraRteApDetector
    private val synDeviceStateManager: AgoraSynDeviceStateManager

    /**
     * Field assignments run in a fixed order: rtmLogFileSize must exist before the RTM client is
     * built, and rtcClient must be initialised before the monitor, which receives it. The size
     * lookup needs the "rte" entry to be a map whose "rtmLogFileSize" value is a Kotlin Int, so
     * 1024 is used as given, while a string "1024" or a floating value such as 1024.0 also falls
     * back to 512.
     */
    init {
        // Falls back to 512 when "rte" parameters carry no rtmLogFileSize
        rtmLogFileSize =
            (config.parameters["rte"]?.let { it as? Map<*, *> }?.get("rtmLogFileSize") as? Int)
                ?: 512

        rtcClient = AgoraRtcClient(config, context)
        rtmClient = AgoraRtmClient(this, rtmLogFileSize)
        sceneMap = ConcurrentHashMap()
        rteApDetector = AgoraRteApDetector()


        val apParametersModel = AgoraParametersManager.parameters
        LogX.d(
            "env", "AgoraRteEngineImpl init " +
                    "internalRtcConfig:" + apParametersModel.internalRtcConfig +
                    " " + "externalRtcConfig:" + apParametersModel.externalRtcConfig +
                    " rtmIpList:" + apParametersModel.rtmIpList +
                    " rtcRegion:" + config.rtcRegion + " rtmRegion:" + config.rtmRegion +
                    " rtc参数配置:" + apParametersModel.rtc +
                    " rtm参数配置:" + apParametersModel.rtm
        )

        LogX.i(
            TAG,
            "rtc 是否开启防火墙域名穿透: ${apParametersModel.rtcDomainLimit}"
        )
        LogX.i(
            TAG,
            "rtm 是否开启防火墙域名穿透: ${apParametersModel.rtmDomainLimit}"
        )
        // Capture settings come only from the high-stream encoder configs of the dual camera and
        // screen configs. Logs go to the "agora-rtc" folder, which getLogDir creates beforehand.
        rtcClient.init(
            config.appId,
            config.rtcRegion,
            0,
            5,
            genAgoraRtcCameraCaptureParams(config.dualCameraVideoStreamConfig),
            genAgoraRtcScreenCaptureParams(config.dualScreenVideoStreamConfig),
            getLogDir("agora-rtc"),
            AgoraParametersManager.parameters.rtcDomainLimit,
            AgoraParametersManager.parameters.rtcCloudProxy,
            AgoraParametersManager.parameters.rtcCloudProxyType
        )
        // Applied after init so the rtc section of the current parameters reaches the already
        // initialised client; setParameters later repeats this call with updated values.
        rtcClient.setParameters(AgoraParametersManager.parameters.rtc)
        monitor = AgoraRteMonitorImpl(
            context,
            config.logFileFolderPath,
            config.appId,
            config.userId,
            rtcClient
        )
        rtmClient.init(
            appId = config.appId,
            userId = config.userId,
            region = config.rtmRegion,
            getLogDir("agora-rtm"),
            AgoraParametersManager.parameters.rtmIpList,
            AgoraParametersManager.parameters.rtmDomainLimit,
            AgoraParametersManager.parameters.rtmCloudProxy

        )
        rtmClient.setParameters(AgoraParametersManager.parameters.rtm)
        // Forwards every RTM connection state to all monitor observers, so code watching the
        // monitor sees RTM connectivity without registering on the RTM client.
        rtmClient.addObserver(object : AgoraRtmClientObserver {
            override fun onConnectionStateUpdated(state: AgoraRteConnectionState) {
                monitor.forEachObserver { it.onConnectionStateUpdated(state) }
            }
        })

        // The detector receives the internal and external RTC configs, timeout and re-detect flag
        // here; scenes get it through scene.init, and logout and release stop it.
        rteApDetector.init(
            apParametersModel.internalRtcConfig,
            apParametersModel.externalRtcConfig,
            apParametersModel.apDetectTimeout,
            apParametersModel.isRedetect
        )
        // Runs after both clients have created their log folders, and it works on the same
        // logFileFolderPath those folders live under.
        AgoraLogDeleteUtil.deleteOldLogByFolder(config.logFileFolderPath)
        // Together with the RTM observer above, this builds a chain: an ABORTED RTM connection
        // state reaches this observer and triggers logout(null), which stops the detector and logs
        // RTM out with no callback. Performance updates are ignored.
        monitor.addObserver(object : AgoraRteMonitorObserver {
            override fun onPerformanceUpdated(info: AgoraRtePerformanceInfo) {
            }

            override fun onConnectionStateUpdated(state: AgoraRteConnectionState) {
                if (state == AgoraRteConnectionState.ABORTED) {
                    logout(null)
                }
            }
        })
        synDeviceStateManager = AgoraSynDeviceStateManager()
    }

    override fun login(callback: AgoraCallback<Unit>?) {
        LogX.iAPICallParameters(TAG, "callback:${callback}")
        // Reads the token from config at call time, so a token stored earlier by renewUserToken is
        // used even when that renewal failed.
        rtmClient.login(token = config.rtmToken, callback)
    }

    override fun logout(callback: AgoraCallback<Unit>?) {
        LogX.iAPICallParameters(TAG, "callback:${callback}")
        // Stopped before the RTM logout so detection does not keep running after the session ends.
        rteApDetector.stop()
        rtmClient.logout(callback)
    }

    /**
     * Only dimensions, frame rate and mirroring from the high-stream encoder config are passed on;
     * its bit rate and the low-stream config are not used for the camera.
     */
    private fun genAgoraRtcCameraCaptureParams(config: AgoraRteDualVideoStreamConfig): AgoraRtcCameraCaptureParams {
        val highVideoEncoderConfig = config.highVideoEncoderConfig
        return AgoraRtcCameraCaptureParams(
            highVideoEncoderConfig.dimensions,
            highVideoEncoderConfig.frameRate,
            highVideoEncoderConfig.isMirror,
        )
    }

    /**
     * Takes dimensions, frame rate and bit rate from the high-stream encoder config, with a fixed
     * false as the last argument.
     */
    private fun genAgoraRtcScreenCaptureParams(config: AgoraRteDualVideoStreamConfig): AgoraRtcScreenCaptureParams {
        val highVideoEncoderConfig = config.highVideoEncoderConfig
        return AgoraRtcScreenCaptureParams(
            highVideoEncoderConfig.dimensions,
            highVideoEncoderConfig.frameRate,
            highVideoEncoderConfig.bitRate,
            false
        )
    }

    /**
     * Joins dirName onto config.logFileFolderPath, for example "<logFileFolderPath>/agora-rtm",
     * creates missing parent folders, and returns the path whether or not creation succeeded.
     */
    private fun getLogDir(dirName: String): String {
        val path = config.logFileFolderPath
        val srcLogPath = path + File.separator + dirName
        val file = File(srcLogPath)
        if (!file.exists()) {
            file.mkdirs()
        }
        return srcLogPath
    }

    override fun getVersion(): String {
        return "3.10.4-test01"
    }

    /**
     * Every scene shares this engine's RTC client, RTM client and monitor, and it receives the
     * access-point detector through init before it is stored and returned.
     */
    override fun createScene(sceneConfig: AgoraRteSceneConfig): AgoraRteScene {
        LogX.iAPICallParameters(TAG, "sceneConfig:${sceneConfig}")
        val scene = AgoraRteSceneImpl(
            rteEngine = this,
            rtcClient = rtcClient,
            rtmClient = rtmClient,
            monitor = monitor,
            config = sceneConfig
        )
        scene.init(rteApDetector)
        scene.addSceneInternalObserver(object : AgoraRteSceneInternalObserver {
            // The captured scene is used rather than the sceneId argument, so the device-state
            // sync always targets the scene that raised the check.
            override fun onCheckMediaSourceState(sceneId: String, localStream: AgoraRteStreamInfo) {
                onCheckMediaSourceState(scene, localStream)
            }

        })
        sceneMap[sceneConfig.sceneId] = scene
        return scene
    }

    /**
     * Only a source whose local track state differs from the state recorded on the stream is
     * synced. For example, if the stream reports state A and the microphone track reports B,
     * audioState becomes B and B.value is sent. If mediaControl is still null, trackState is null,
     * so no audio or video state is set and nothing is sent. A null source id is looked up as "".
     */
    private fun onCheckMediaSourceState(scene: AgoraRteSceneImpl, stream: AgoraRteStreamInfo) {
        var audioState: AgoraRteMediaSourceState? = null
        var videoState: AgoraRteMediaSourceState? = null
        // Only MIC and LOOPBACK audio sources are checked; a MIC stream with a CUSTOM audio type
        // is matched against the custom audio track, and any other MIC stream against the
        // microphone track.
        when (stream.audioSourceType) {
            AgoraRteAudioSourceType.MIC -> {
                when (AgoraRteAudioType.CUSTOM == stream.audioType) {
                    true -> {
                        val trackState =
                            mediaControl?.getCustomAudioTrack(stream.audioSourceId ?: "")?.state
                        LogX.i(
                            TAG,
                            "streamId:${stream.streamId} sourceId=${stream.audioSourceId} mic state ${trackState}"
                        )
                        if (stream.audioSourceState != trackState) {
                            audioState = trackState
                        }
                    }

                    else -> {
                        val trackState =
                            mediaControl?.getMicrophoneAudioTrack(stream.audioSourceId ?: "")?.state
                        LogX.i(
                            TAG,
                            "streamId:${stream.streamId} sourceId=${stream.audioSourceId} mic state ${trackState}"
                        )
                        if (stream.audioSourceState != trackState) {
                            audioState = trackState
                        }
                    }
                }
            }

            AgoraRteAudioSourceType.LOOPBACK -> {
                val trackState = mediaControl?.getLoopbackTrack(stream.audioSourceId ?: "")?.state
                LogX.i(
                    TAG,
                    "streamId:${stream.streamId} sourceId=${stream.audioSourceId} loopback device state ${trackState}"
                )
                if (stream.audioSourceState != trackState) {
                    audioState = trackState
                }
            }

            else -> {}
        }
        // CAMERA streams without a video codec type are matched against the camera track, and
        // those with one against the custom encoded video track; any other video source type is
        // not checked.
        when (stream.videoSourceType) {
            AgoraRteVideoSourceType.CAMERA -> {
                when (stream.videoCodecType == null) {
                    true -> {
                        val trackState =
                            mediaControl?.getCameraVideoTrack(stream.videoSourceId ?: "")?.state
                        LogX.i(
                            TAG,
                            "streamId:${stream.streamId} sourceId=${stream.videoSourceId} camera state ${trackState}"
                        )
                        if (stream.videoSourceState != trackState) {
                            videoState = trackState
                        }
                    }

                    else -> {
                        val trackState =
                            mediaControl?.getCustomEncodedVideoTrack(stream.videoSourceId ?: "")
                                ?.state
                        LogX.i(
                            TAG,
                            "videoCodecType=${stream.videoCodecType} streamId:${stream.streamId} sourceId=${stream.videoSourceId} camera state ${trackState}"
                        )
                        if (stream.videoSourceState != trackState) {
                            videoState = trackState
                        }
                    }
                }
            }

            else -> {}
        }
        // Without a local user there is no token or user id for the request, so the check ends
        // here without contacting the server.
        val userInfo = scene.getLocalUser()?.userInfo ?: return
        // One request object serves both syncs. When audio and video both changed, the first call
        // carries only the audio state and the second carries both.
        val request = AgoraStreamDeviceStateSyncReq()
        audioState?.let {
            request.audioSourceState = it.value
            synDeviceStateManager.synDeviceStateToServer(
                userInfo.userToken,
                scene.sceneId,
                userInfo.userId,
                stream.streamId,
                request
            )
        }

        videoState?.let {
            request.videoSourceState = it.value
            synDeviceStateManager.synDeviceStateToServer(
                userInfo.userToken,
                scene.sceneId,
                userInfo.userId,
                stream.streamId,
                request
            )
        }
    }

    override fun getScene(sceneId: String): AgoraRteScene? {
        return sceneMap[sceneId]
    }

    /**
     * Created on first call with the engine context, RTC client and config; later calls return
     * that same instance.
     */
    override fun getMediaControl(): AgoraRteMediaControl {
        if (null == mediaControl) {
            mediaControl = AgoraRteMediaControlImpl(
                context,
                rtcClient,
                config
            )
        }
        return mediaControl!!
    }

    override fun getMonitor(): AgoraRteMonitor {
        return monitor
    }

    /**
     * Sent over HTTP through AgoraRteMessageService with the app id and receiver id rather than
     * through the RTM client. The data map and cmd are wrapped in a custom payload.
     */
    override fun sendPeerMessage(
        data: Map<String, Any>,
        cmd: String,
        receiverId: String,
        callback: AgoraCallback<Any>?
    ) {
        LogX.iAPICallParameters(TAG, "data:$data cmd:$cmd receiverId:$receiverId")
        val sendBody = AgoraCustomPeerMessage2(
            AgoraCustomPayload(
                data = data,
                cmd = cmd
            )
        )
        val call = AgoraRteRequestManager.getService(AgoraRteMessageService::class.java)
            .sendPeerMessage(
                config.appId, receiverId, sendBody
            )
        // On success the callback gets the response's data field, which may be null. HTTP failures
        // are turned into AgoraRteError carrying the business code, message and HTTP status.
        AgoraRteRequestManager.exc(
            call, ErrorCodeModule.Rte_Engine, object : HttpCallback<HttpBaseRes<Any>>() {
                override fun onSuccess(result: HttpBaseRes<Any>?) {
                    callback?.onSuccess(result?.data)
                }

                override fun onError(httpCode: Int, code: Int, message: String?) {
                    callback?.onFailure(
                        AgoraRteError(
                            code, message, httpCode
                        )
                    )
                }
            })
    }

    /**
     * New entries are merged into config.parameters, and keys given again replace earlier values,
     * so AgoraParametersManager.update sees the full accumulated set rather than just this call's
     * keys. The resulting rtm, rtc, RTM IP list and detector settings are then pushed to each
     * component. The return value is 0 on every path.
     */
    override fun setParameters(parameters: Map<String, Any>): Int {
        LogX.iAPICallParameters(TAG, "parameters:${GsonUtil.toJson(parameters)}")
        config.parameters += parameters
        AgoraParametersManager.update(config.parameters)
        val apParametersModel = AgoraParametersManager.parameters
        rtmClient.setParameters(apParametersModel.rtm)
        rtmClient.setIpList(apParametersModel.rtmIpList)
        rtcClient.setParameters(apParametersModel.rtc)
        rteApDetector.setConfig(
            internalRtcConfig = apParametersModel.internalRtcConfig,
            externalRtcConfig = apParametersModel.externalRtcConfig,
            detectTimeout = apParametersModel.apDetectTimeout,
            isRedetect = apParametersModel.isRedetect
        )

        return 0
    }

    override fun renewUserToken(newRtmToken: String) {
        LogX.iAPICallParameters(TAG, "newRtmToken length:${newRtmToken.length}")
        // Stored before RTM confirms the renewal, so config keeps the new token even if the
        // renewal fails.
        config.rtmToken = newRtmToken
        rtmClient.renewUserToken(newRtmToken, object : AgoraCallback<Unit> {
            override fun onSuccess(res: Unit?) {
                // Only after RTM accepts the token is the HTTP Authorization header switched to
                // it, so REST calls and RTM stay on the same credential.
                FcrHttpHeaderManager.addHeader(
                    "Authorization",
                    FcrHttpHeaderManager.getToken(newRtmToken)
                )
                LogX.i(TAG, "newToken updated")
            }

            override fun onFailure(error: AgoraRteError) {
                LogX.e(TAG, "renewUserToken failed: ${error.message}, call onUserTokenWillExpire")
                // A failed renewal is reported to engine observers as an impending expiry,
                // prompting them to supply another token.
                forEachObserver { it.onUserTokenWillExpire() }
            }
        })
    }

    override fun getDependencyVersions(): Map<String, String> {
        // Builds a new map on each call from the versions the RTC and RTM clients report.
        return hashMapOf(
            "rtc" to rtcClient.version(), "rtm" to rtmClient.version()
        )
    }

    /**
     * The codec map is cleared, the monitor released and the detector stopped on the calling
     * thread. Leaving scenes, releasing both clients and invoking the callback with an empty
     * string happen on a background thread, so callers must wait for the callback before treating
     * the clients as freed.
     */
    override fun release(callback: FcrCallback<Any>?) {
        super.release(callback)
        LogX.iAPICallParameters(TAG, "release:${callback}")
        AgoraRteTrackUtils.videoCodecMap.clear()
        monitor.release()
        rteApDetector.stop()
        CoroutinesHelper.runThread {
            sceneMap.forEach { (_, scene) ->
                scene.leave()
            }
            rtcClient.release()
            rtmClient.release()
            callback?.onSuccess("")
        }
    }


}
