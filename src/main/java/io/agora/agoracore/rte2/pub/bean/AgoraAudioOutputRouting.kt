/*
 * Lists three audio output routes, each with a fixed integer code from 0 to 2.
 */
package io.agora.agoracore.rte2.pub.bean

enum class AgoraAudioOutputRouting(val value:Int) {
    HEADSET(0),
    SPEAKER(1),
    EARPIECE(2),
}
