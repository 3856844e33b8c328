package io.agora.agoracore.rte2.pub.bean

/**
 * 本地视频流统计信息
 */
data class AgoraRteLocalVideoStats(
    /** 本地发送视频的上行码率 */
    val sendBitrate: Int,
    /** 本地发送视频的帧率 */
    val sendFrameRate: Int,
    /** 上行包丢包率 */
    val sendPacketLossRate: Int,
    /**
     * 视频编码分辨率。
     */
    val dimensions: AgoraSize,
    /**
     * 输出帧率
     */
    val frameRate: Int,
    /**
     * 输出码率
     */
    val bitrate: Int
)
