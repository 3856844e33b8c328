/*
 * Size and frame rate of an encoded video frame pushed through AgoraCustomEncodedVideo.
 */
package io.agora.agoracore.rte2.internal.bean

data class AgoraRteCodecSize(
    val width: Int,
    val height: Int,
    val frameRate: Int
)
