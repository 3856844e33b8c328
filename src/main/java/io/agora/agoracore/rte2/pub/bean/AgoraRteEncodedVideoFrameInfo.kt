package io.agora.agoracore.rte2.pub.bean

/**
 * 编码的视频数据帧信息
 */
data class AgoraRteEncodedVideoFrameInfo(val codecType: AgoraRteVideoCodecType, val width: Int, val height: Int, val frameRate: Int) {
    /** The video rotation information */
    var rotation = 0
    /// the stream type of this frame
    var streamType = 0
    /// the capture time (ms) of the frame
    var captureTimeMs = 0L
    /// the decode time (ms) of the frame
    var decodeTimeMs = 0L
}
