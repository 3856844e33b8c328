/*
 * Wraps the video mirror setting as an enum with integer codes and converts each constant to the
 * matching VideoEncoderConfiguration mirror type.
 */
package io.agora.agoracore.rte2.pub.track.bean

import io.agora.rtc2.video.VideoEncoderConfiguration

enum class AgoraRteMirrorMode constructor(
    val value: Int
) {
    AUTO(0),
    ENABLED(1),
    DISABLED(2);

    /**
     * Compares integer values, so ENABLED (1) yields MIRROR_MODE_ENABLED, DISABLED (2) yields
     * MIRROR_MODE_DISABLED, and AUTO or any other value gives automatic.
     */
    val mirrorMode: VideoEncoderConfiguration.MIRROR_MODE_TYPE get() {
        return if (this.value == AgoraRteMirrorMode.AUTO.value) {
            VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_AUTO
        } else if (this.value == AgoraRteMirrorMode.ENABLED.value) {
            VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_ENABLED
        } else if (this.value == AgoraRteMirrorMode.DISABLED.value) {
            VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_DISABLED
        } else {
            VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_AUTO
        }
    }
}
