/*
 * Callbacks reporting state changes of local tracks, one method for video and one for audio; each
 * passes the source id, its source type and the new media-source state.
 */
package io.agora.agoracore.rte2.pub.track.observer

import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioSourceType
import io.agora.agoracore.rte2.pub.bean.AgoraRteMediaSourceState
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoSourceType

interface AgoraRteInternalMediaControlObserver {

    fun onTrackVideoStateUpdated(
        sourceId: String,
        sourceType: AgoraRteVideoSourceType,
        state: AgoraRteMediaSourceState
    )

    fun onTrackAudioStateUpdated(
        sourceId: String,
        sourceType: AgoraRteAudioSourceType,
        state: AgoraRteMediaSourceState
    )
}
