/*
 * Callback reporting a camera's new media-source state, keyed by its device id.
 */
package io.agora.agoracore.rte2.pub.track.observer

import io.agora.agoracore.rte2.pub.bean.AgoraRteMediaSourceState

interface AgoraRteCameraTrackObserver {
    fun onCameraStateUpdated(
        deviceId: String,
        state: AgoraRteMediaSourceState
    )
}
