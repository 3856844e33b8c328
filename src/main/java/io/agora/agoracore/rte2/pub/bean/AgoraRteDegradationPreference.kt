/*
 * Links integer codes, enum constants and the engine's encoder degradation constants. The getter
 * converts a constant to the engine value. The companion function turns an integer back into a
 * constant.
 */
package io.agora.agoracore.rte2.pub.bean

import io.agora.rtc2.video.VideoEncoderConfiguration

enum class AgoraRteDegradationPreference(val value: Int) {
    QUALITY(0),
    FRAMERATE(1),
    BALANCED(2);

    val degradationPreference: VideoEncoderConfiguration.DEGRADATION_PREFERENCE
        get() {
            // Switches on the integer code; every constant has a listed code, so else only makes
            // the when over Int complete.
            return when (value) {
                QUALITY.value -> {
                    VideoEncoderConfiguration.DEGRADATION_PREFERENCE.MAINTAIN_QUALITY
                }
                FRAMERATE.value -> {
                    VideoEncoderConfiguration.DEGRADATION_PREFERENCE.MAINTAIN_FRAMERATE
                }
                BALANCED.value -> {
                    VideoEncoderConfiguration.DEGRADATION_PREFERENCE.MAINTAIN_BALANCED
                }
                else -> {
                    VideoEncoderConfiguration.DEGRADATION_PREFERENCE.MAINTAIN_BALANCED
                }
            }
        }

    companion object {
        fun getDegradationPreference(value: Int): AgoraRteDegradationPreference? {
            // Searches all constants in turn; an unknown code such as 5 returns null rather than
            // throwing.
            return AgoraRteDegradationPreference.values().find { it.value == value }
        }
    }
}
