/*
 * Holds one canvas's render state; in AgoraRtcCanvasTagPool, a null connection marks local
 * rendering.
 */
package io.agora.agoracore.rte2.internal.client

import io.agora.rtc2.RtcConnection
import io.agora.rtc2.video.VideoCanvas

data class AgoraRtcCanvasTag(
    var canvas: VideoCanvas,
    /**
     * streamId: 主要区分 local & remote
     */
    val streamId: String,
    var sourceId: String,
    var connection: RtcConnection? = null
)
