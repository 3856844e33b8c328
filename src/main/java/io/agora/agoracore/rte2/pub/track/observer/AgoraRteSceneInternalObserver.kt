/*
 * Callback asking a listener to check media-source state for a scene's local stream.
 */
package io.agora.agoracore.rte2.pub.track.observer

import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamInfo

interface AgoraRteSceneInternalObserver {
    /**
     * 检查媒体资源状态
     */
    fun onCheckMediaSourceState(
        sceneId: String,
        localStream: AgoraRteStreamInfo
    )
}
