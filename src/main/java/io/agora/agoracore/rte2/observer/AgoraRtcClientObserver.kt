package io.agora.agoracore.rte2.observer

import io.agora.agoracore.rte2.internal.bean.AgoraRtcDeviceInfo
import io.agora.agoracore.rte2.pub.bean.AgoraAudioOutputRouting

/**
 * RTC client common callback
 */
interface AgoraRtcClientObserver {
    /** Occurs when the state of the local audio mixing changes.
     *
     * @param state The state code.
     * @param errorCode The error code.
     */
    fun onAudioMixingStateChanged(state: Int, errorCode: Int) {}

    /** Occurs when the local audio mixing file playback finishes.
     */
    fun onAudioMixingFinished() {}

    /**
     * Reports the output volume.
     */
    fun onOutputVolumeIndicationUpdated(volume: Int) {
    }

    /**
     * @param state
     * The audio route changes:
     * HEADPHONE
     * EARPIECE
     * HEADSET_NO_MIC
     * SPEAKER
     */
    fun onAudioOutputRoutingUpdated(state: AgoraAudioOutputRouting) {}

    /**
     * A network interrupt occurs.
     */
    fun onConnectionAborted() {}

    /**
     * The system’s speaker has been switched.
     */
    fun onSystemSelectedSpeakerChanged(speaker: AgoraRtcDeviceInfo)

    /**
     * The system microphone has been switched.
     */
    fun onSystemSelectedMicrophoneChanged(micro: AgoraRtcDeviceInfo)
}
