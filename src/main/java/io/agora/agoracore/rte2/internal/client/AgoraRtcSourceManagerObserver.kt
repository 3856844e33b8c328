/*
 * Callback contract for media source changes: camera, microphone, screen capture and loopback
 * recording report state per device or source id, alongside microphone volume and raw local
 * capture state codes; every method has an empty default body, so implementers override only what
 * they need.
 */
package io.agora.agoracore.rte2.internal.client

import io.agora.agoracore.rte2.pub.bean.AgoraRteMediaSourceState
import io.agora.agoracore.rte2.pub.bean.AgoraRteScreenCaptureType

interface AgoraRtcSourceManagerObserver {

    fun onCameraStateUpdated(deviceId: String, state: AgoraRteMediaSourceState) {}
    fun onMicrophoneStateUpdated(deviceId: String, state: AgoraRteMediaSourceState) {}
    fun onMicrophoneVolumeIndicationUpdated(volume: Int, totalVolume: Int) {}
    fun onLocalCameraVideoStateUpdated(state: Int, error: Int) {}
    fun onLocalMicrophoneAudioStateUpdated(state: Int, error: Int) {}
    fun onScreenCaptureStateUpdated(
        sourceId: String, type: AgoraRteScreenCaptureType, state: AgoraRteMediaSourceState
    ) {}
    fun onLoopbackRecordingStateUpdated(deviceId: String, state: AgoraRteMediaSourceState) {}
}
