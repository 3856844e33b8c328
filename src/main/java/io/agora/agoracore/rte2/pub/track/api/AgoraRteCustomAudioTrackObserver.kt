/*
 * Callback interface through which a custom audio track reports a state change, along with its
 * sourceId and audio config.
 */
package io.agora.agoracore.rte2.pub.track.api

import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioTrackConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteMediaSourceState

interface AgoraRteCustomAudioTrackObserver {
    /**
     * 当自定义音频状态更新时调用
     */
    fun onCustomAudioTrackStateUpdated(sourceId: String, config: AgoraRteAudioTrackConfig, state: AgoraRteMediaSourceState)
}
