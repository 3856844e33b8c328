/*
 * Pairs optional video and audio source ids; either one may be null on its own.
 */
package io.agora.agoracore.rte2.pub.bean

data class AgoraRteLocalSourceId(
    val videoSourceId: String?,
    val audioSourceId: String?,
)
