/*
 * Maps the two audio track kinds one to one onto the engine's AudioTrackType constants.
 */
package io.agora.agoracore.rte2.pub.bean

import io.agora.rtc2.Constants

enum class AgoraRteAudioTrackType(val value: Constants.AudioTrackType) {
    MIXABLE(Constants.AudioTrackType.AUDIO_TRACK_MIXABLE),
    DIRECT(Constants.AudioTrackType.AUDIO_TRACK_DIRECT);
}
