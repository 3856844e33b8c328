/*
 * Maps each raw audio output position to a fixed integer code.
 */
package io.agora.agoracore.rte2.pub.bean

enum class AgoraRteAudioRawDataOutputPosition(val value: Int) {
    PLAYBACK(1),
    BEFOREMIXED(8),
    MIXED(4)
}
