package io.agora.agoracore.rte2.pub.bean

//视频帧
data class AgoraVideoFrame(
    val uid: Int,
    var width: Int,
    var height: Int,
    var state: Int
)
