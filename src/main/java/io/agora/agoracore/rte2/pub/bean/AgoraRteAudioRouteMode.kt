/*
 * Maps audio routes to integer codes; only DEFAULT is -1.
 */
package io.agora.agoracore.rte2.pub.bean

enum class AgoraRteAudioRouteMode(val value: Int) {
    DEFAULT(-1),
    HEADSET_WITH_MIC(0),
    EARPIECE(1),
    HEADSET(2),
    SPEAKER_PHONE(3),
    SPEAKER_OUTER(4),
    BLUETOOTH(5),
    USB(6),
}
