/*
 * Callback reporting loopback recording state changes for a device id.
 */
package io.agora.agoracore.rte2.pub.track.observer

import io.agora.agoracore.rte2.pub.bean.AgoraRteMediaSourceState

interface AgoraRteLoopbackTrackObserver {
    fun onLoopbackRecordingStateUpdated(deviceId: String, state: AgoraRteMediaSourceState)
}
