/*
 * The loopback (screen audio) track, on top of an RTC client's source manager. Building the track
 * registers an observer with the source manager, which relays loopback recording state changes to
 * the track's own observers until release removes it. start and stop switch loopback recording of
 * the loopback device through the source manager and turn the returned code into a nullable
 * AgoraRteError under the Rte_Loopback module.
 */
package io.agora.agoracore.rte2.pub.track

import io.agora.agoracore.rte2.code.ErrorCodeModule
import io.agora.agoracore.rte2.code.ErrorCodeService
import io.agora.agoracore.rte2.internal.api.AbsAgoraRtcClient
import io.agora.agoracore.rte2.internal.client.AgoraRtcSourceManagerObserver
import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioSourceType
import io.agora.agoracore.rte2.pub.bean.AgoraRteMediaSourceState
import io.agora.agoracore.rte2.pub.track.api.AgoraRteLoopbackTrack
import io.agora.agoracore.rte2.utils.AgoraRteResult
import io.agora.agoracore.rte2.utils.LogX
import io.agora.core.common.error.AgoraRteError
import io.agora.core.common.obs.FcrCallback

/**
 * The device id is the source manager's loopback device id, so every loopback track of one client
 * addresses the same device.
 */
class AgoraRteLoopbackTrackImpl internal constructor(
    private val rtcClient: AbsAgoraRtcClient
) : AgoraRteLoopbackTrack() {
    private val TAG = "AgoraRteLoopbackTrack"

    /**
     * Relays every loopback state change under this track's device id, including those that screen
     * capture reports under the screen source id; the other source callbacks keep their empty
     * defaults.
     */
    private val observer = object : AgoraRtcSourceManagerObserver {
        override fun onLoopbackRecordingStateUpdated(deviceId: String, state: AgoraRteMediaSourceState) {
            forEachObserver { it.onLoopbackRecordingStateUpdated(this@AgoraRteLoopbackTrackImpl.deviceId, state) }
        }
    }

    init {
        rtcClient.sourceManager.addObserver(observer)
    }

    override val deviceId: String
        get() = rtcClient.sourceManager.getLoopbackInfo().deviceId

    override val state: AgoraRteMediaSourceState
        get() = rtcClient.sourceManager.getLoopbackRecordingState(deviceId)

    override val audioSourceType: AgoraRteAudioSourceType
        get() = AgoraRteAudioSourceType.LOOPBACK

    override fun start(): AgoraRteError? {
        LogX.iAPICallParameters(TAG, "deviceId:$deviceId")
        val code = rtcClient.sourceManager.startLoopbackRecording(deviceId)
        return AgoraRteResult.handleResult(ErrorCodeService.RTC_SDK, ErrorCodeModule.Rte_Loopback, code)
    }

    override fun stop(): AgoraRteError? {
        LogX.iAPICallParameters(TAG, "deviceId:$deviceId")
        val code = rtcClient.sourceManager.stopLoopbackRecording(deviceId)
        return AgoraRteResult.handleResult(ErrorCodeService.RTC_SDK, ErrorCodeModule.Rte_Loopback, code)
    }

    override fun release(callback: FcrCallback<Any>?) {
        super.release(callback)
        LogX.iAPICallParameters(TAG, "callback:$callback")
        rtcClient.sourceManager.removeObserver(observer)
    }
}
