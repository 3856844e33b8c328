/*
 * Wraps one microphone device as an audio track on top of an RTC client's source manager. Building
 * the track registers an observer with the source manager, which relays microphone state and
 * volume callbacks to the track's own observers until release removes it. start and stop open and
 * close the device through the source manager and turn the returned code into a nullable
 * AgoraRteError via AgoraRteResult. Raw audio data configuration and raw data observers are handed
 * straight to the RTC client.
 */
package io.agora.agoracore.rte2.pub.track

import io.agora.agoracore.rte2.code.ErrorCodeModule
import io.agora.agoracore.rte2.code.ErrorCodeService
import io.agora.agoracore.rte2.internal.api.AbsAgoraRtcClient
import io.agora.agoracore.rte2.internal.client.AgoraRtcSourceManagerObserver
import io.agora.agoracore.rte2.observer.AgoraRteMediaRawDataObserver
import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioRawDataConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioSourceType
import io.agora.agoracore.rte2.pub.bean.AgoraRteEngineConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteMediaSourceState
import io.agora.agoracore.rte2.pub.bean.AgoraRteScreenCaptureType
import io.agora.agoracore.rte2.pub.track.api.AbsMicrophoneAudioTrack
import io.agora.agoracore.rte2.utils.AgoraRteResult
import io.agora.agoracore.rte2.utils.LogX
import io.agora.core.common.error.AgoraRteError
import io.agora.core.common.obs.FcrCallback

/**
 *@brief  AgoraRteMicrophoneTrack
 **/
class AgoraRteMicrophoneTrack(
    var microphoneDeviceId: String,
    var rtcClient: AbsAgoraRtcClient,
    var config : AgoraRteEngineConfig
) : AbsMicrophoneAudioTrack() {
    companion object{
        /**
         * Tag passed to LogX for each logged API call of this class.
         */
        const val TAG = "AgoraRteMicrophoneTrack"
    }

    // Forwards microphone state and volume updates of the source manager to the track observers
    val observer = object: AgoraRtcSourceManagerObserver{
        // Only state updates of this track's own device are forwarded to the track observers.
        override fun onMicrophoneStateUpdated(
            deviceId: String,
            state: AgoraRteMediaSourceState
        ) {
            super.onMicrophoneStateUpdated(deviceId, state)
            if (deviceId == microphoneDeviceId) {
                forEachObserver { it.onMicStateUpdated(microphoneDeviceId, state) }
            }
        }

        // volume and totalVolume are passed through unchanged, again keyed by microphoneDeviceId.
        override fun onMicrophoneVolumeIndicationUpdated(volume: Int, totalVolume: Int) {
            super.onMicrophoneVolumeIndicationUpdated(volume, totalVolume)
            forEachObserver { it.onAudioVolumeIndicationUpdated(microphoneDeviceId, volume, totalVolume) }
        }

        // The camera, local state, screen capture and loopback callbacks only call the interface
        // defaults, so track observers never receive them.
        override fun onCameraStateUpdated(deviceId: String, state: AgoraRteMediaSourceState) {
            super.onCameraStateUpdated(deviceId, state)
        }

        override fun onLocalCameraVideoStateUpdated(
            state: Int,
            error: Int
        ) {
            super.onLocalCameraVideoStateUpdated(state, error)
        }

        override fun onLocalMicrophoneAudioStateUpdated(state: Int, error: Int) {
            super.onLocalMicrophoneAudioStateUpdated(state, error)
        }

        override fun onScreenCaptureStateUpdated(
            sourceId: String,
            type: AgoraRteScreenCaptureType,
            state: AgoraRteMediaSourceState
        ) {
            super.onScreenCaptureStateUpdated(sourceId, type, state)
        }

        override fun onLoopbackRecordingStateUpdated(
            deviceId: String,
            state: AgoraRteMediaSourceState
        ) {
            super.onLoopbackRecordingStateUpdated(deviceId, state)
        }
    }

    init {
        // Registration runs at construction, so updates can arrive before start is called. The
        // observer stays attached until release.
        rtcClient.sourceManager.addObserver(observer)
    }

    override val deviceId: String get() {
        return microphoneDeviceId
    }

    override val state: AgoraRteMediaSourceState get() {
        // When the source manager returns null for this device, the track reports CLOSE.
        return rtcClient.sourceManager.getMicrophoneState(deviceId)?: AgoraRteMediaSourceState.CLOSE
    }

    override val audioSourceType: AgoraRteAudioSourceType get() {
        return AgoraRteAudioSourceType.MIC
    }

    override fun start(): AgoraRteError? {
        // openMicrophone returns a raw code. handleResult maps it to a nullable AgoraRteError
        // tagged with the RTC_SDK service and the Rte_Microphone module.
        val code = rtcClient.sourceManager.openMicrophone(deviceId)
        return AgoraRteResult.handleResult(ErrorCodeService.RTC_SDK, ErrorCodeModule.Rte_Microphone, code)
    }

    override fun stop(): AgoraRteError? {
        // Mirrors start: it closes the same device and maps the code the same way.
        val code = rtcClient.sourceManager.closeMicrophone(deviceId)
        return AgoraRteResult.handleResult(ErrorCodeService.RTC_SDK, ErrorCodeModule.Rte_Microphone, code)
    }

    override fun setAudioRawDataConfig(config: AgoraRteAudioRawDataConfig) {
        LogX.iAPICallParameters(TAG, "config:$config")
        // The call carries no device id, so the config is set on the shared RTC client.
        rtcClient.setAudioRawDataConfig(config)
    }

    override fun addAudioRawDataObserver(observer: AgoraRteMediaRawDataObserver) {
        LogX.iAPICallParameters(TAG, "observer:$observer")
        // The observer is registered on rtcClient, not on this track. Release does not remove it,
        // so callers pair this with removeAudioRawDataObserver.
        rtcClient.addAudioRawDataObserver(observer)
    }

    override fun removeAudioRawDataObserver(observer: AgoraRteMediaRawDataObserver) {
        LogX.iAPICallParameters(TAG, "observer:$observer")
        rtcClient.removeAudioRawDataObserver(observer)
    }

    override fun release(callback: FcrCallback<Any>?) {
        super.release(callback)
        LogX.iAPICallParameters(TAG, "callback:$callback")
        // Detaching stops the relay of microphone updates to track observers. It runs after the
        // base release and the log call.
        rtcClient.sourceManager.removeObserver(observer)
    }
}
