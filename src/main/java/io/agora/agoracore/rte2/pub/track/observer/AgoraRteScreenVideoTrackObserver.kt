/*
 * Callback reporting screen-capture state changes for a source id.
 */
package io.agora.agoracore.rte2.pub.track.observer

import io.agora.agoracore.rte2.pub.bean.AgoraRteMediaSourceState

interface AgoraRteScreenVideoTrackObserver {
    fun onScreenCaptureStateUpdated(
        sourceId: String,
        state: AgoraRteMediaSourceState
    )
}
