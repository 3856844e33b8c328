/*
 * Stand-in for the media engine's audio settings: raw audio frame parameters and the configuration
 * of a custom audio track.
 */
package io.agora.rtc2.audio

class AudioParams(
    val sampleRate: Int,
    val channel: Int,
    val mode: Int,
    val samplesPerCall: Int
)

class AudioTrackConfig {
    var enableLocalPlayback = true
}
