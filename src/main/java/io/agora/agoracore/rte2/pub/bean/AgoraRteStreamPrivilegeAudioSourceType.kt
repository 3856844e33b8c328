/*
 * Privileged audio source kinds with integer codes: microphone 1, loopback 2.
 */
package io.agora.agoracore.rte2.pub.bean

enum class AgoraRteStreamPrivilegeAudioSourceType(val value: Int) {
    MICROPHONE(1),
    LOOPBACK(2)
}
