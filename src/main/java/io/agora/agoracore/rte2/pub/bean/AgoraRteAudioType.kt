/*
 * Declares the audio kinds; CUSTOM is the only one listed.
 */
package io.agora.agoracore.rte2.pub.bean

enum class AgoraRteAudioType {
    CUSTOM
}
