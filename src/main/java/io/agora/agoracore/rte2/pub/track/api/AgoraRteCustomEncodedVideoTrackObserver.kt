/*
 * Callback interface through which a custom encoded video track reports a state change, along with
 * its sourceId and the codec it sends.
 */
package io.agora.agoracore.rte2.pub.track.api

import io.agora.agoracore.rte2.pub.bean.AgoraRteMediaSourceState
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoCodecType

interface AgoraRteCustomEncodedVideoTrackObserver {
    /**
     * 当自定义编码视频状态更新时调用
     */
    fun onCustomEncodedVideoTrackStateUpdated(sourceId: String, codecType: AgoraRteVideoCodecType, state: AgoraRteMediaSourceState)
}
