/*
 * Immutable track settings that default to a mixable track with local playback.
 */
package io.agora.agoracore.rte2.pub.bean

data class AgoraRteAudioTrackConfig(
    val trackType: AgoraRteAudioTrackType = AgoraRteAudioTrackType.MIXABLE,
    val enableLocalPlayback: Boolean = true
)
