/*
 * Holds mutable screen-capture settings: output size, frame rate, bitrate and whether audio is
 * included.
 */
package io.agora.agoracore.rte2.internal.bean

import io.agora.agoracore.rte2.pub.bean.AgoraSize

data class AgoraRtcScreenCaptureParams(
    var dimensions: AgoraSize,
    var frameRate: Int,
    var bitrate: Int,
    var hasAudio: Boolean
)
