/*
 * Callbacks for microphone state and per-device volume; both default to empty bodies, so
 * implementers override only what they need.
 */
package io.agora.agoracore.rte2.pub.track.observer

import io.agora.agoracore.rte2.pub.bean.AgoraRteMediaSourceState

interface AgoraRteMicrophoneTrackObserver {
    fun onMicStateUpdated(
        deviceId: String,
        state: AgoraRteMediaSourceState
    ){}

    fun onAudioVolumeIndicationUpdated(deviceId: String, volume: Int, totalVolume: Int) {}
}
