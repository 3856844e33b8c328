/*
 * Maps audio capture sources to integer codes, with NONE as 0.
 */
package io.agora.agoracore.rte2.pub.bean

enum class AgoraRteAudioSourceType(val value: Int) {
    NONE(0),
    MIC(1),
    LOOPBACK(2)
}
