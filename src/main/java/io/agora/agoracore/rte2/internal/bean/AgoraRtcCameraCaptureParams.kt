/*
 * Holds the camera capture size, frame rate (default 15) and mirroring (default off).
 */
package io.agora.agoracore.rte2.internal.bean

import io.agora.agoracore.rte2.pub.bean.AgoraSize

data class AgoraRtcCameraCaptureParams(
    var dimensions: AgoraSize,
    var frameRate: Int = 15,
    var isMirror: Boolean = false,
)
