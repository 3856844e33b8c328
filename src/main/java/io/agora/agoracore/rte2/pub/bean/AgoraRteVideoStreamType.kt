/*
 * Enumerates the high (0) and low (1) video stream choices.
 */
package io.agora.agoracore.rte2.pub.bean

/**
 * Video stream Type
 */
enum class AgoraRteVideoStreamType(val value: Int) {
    HIGH(0),

    LOW(1)
}
