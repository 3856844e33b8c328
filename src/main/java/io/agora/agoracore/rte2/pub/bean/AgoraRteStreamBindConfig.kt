/*
 * Names a stream and, optionally, the video and audio sources bound to it.
 */
package io.agora.agoracore.rte2.pub.bean

data class AgoraRteStreamBindConfig(
    val streamId:String,
    val videoSourceId:String? =null,
    val audioSourceId:String?=null,
)
