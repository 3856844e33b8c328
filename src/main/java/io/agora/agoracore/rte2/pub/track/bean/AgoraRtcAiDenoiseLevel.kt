/*
 * Ranks AI noise suppression from NONE to HIGH, each with an integer code from 0 to 3.
 */
package io.agora.agoracore.rte2.pub.track.bean

enum class AgoraRtcAiDenoiseLevel constructor(
    val value: Int
) {
    NONE(0),
    LOW(1),
    MEDIUM(2),
    HIGH(3),
}
