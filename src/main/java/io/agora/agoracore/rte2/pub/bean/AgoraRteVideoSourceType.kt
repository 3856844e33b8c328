/*
 * Enumerates video source kinds, each carrying a fixed integer code.
 */
package io.agora.agoracore.rte2.pub.bean

/**
 * Video Source Type
 */
enum class AgoraRteVideoSourceType(val value: Int) {
    NONE(0),

    CAMERA(1),

    SCREEN(2)
}
