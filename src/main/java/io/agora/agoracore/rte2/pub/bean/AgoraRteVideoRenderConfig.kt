package io.agora.agoracore.rte2.pub.bean

/**
 * Video Render Config
 *
 */
data class AgoraRteVideoRenderConfig(
    var renderMode: AgoraVideoRenderMode = AgoraVideoRenderMode.HIDDEN,
    var isMirror: Boolean = false,
    var backgroundColor: Long? = null
)
