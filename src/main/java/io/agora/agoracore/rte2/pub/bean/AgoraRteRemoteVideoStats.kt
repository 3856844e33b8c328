package io.agora.agoracore.rte2.pub.bean

/**
 * 接收到的远端视频流信息。
 * @property receiveBitrate 系统接收远端用户视频适配后的码率。
 * @property dimensions 远端图片的宽高（px）。
 * @property frameRate 远端视频流的帧率。
 */
data class AgoraRteRemoteVideoStats(
    val receiveBitrate: Int,
    val dimensions: AgoraSize,
    val frameRate: Int
)
