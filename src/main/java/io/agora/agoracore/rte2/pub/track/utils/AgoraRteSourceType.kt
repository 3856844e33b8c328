/*
 * Lists the kinds of media source and the prefix each uses in composed source ids. Custom video
 * entries also carry their codec, and the custom audio entry carries its audio type.
 */
package io.agora.agoracore.rte2.pub.track.utils

import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioType
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoCodecType

enum class AgoraRteSourceType(val prefix: String, val videoCodecType: AgoraRteVideoCodecType? = null, val audioType: AgoraRteAudioType? = null)
{
    CAMERA("camera-"),
    MICROPHONE("mic-"),
    SCREEN("screen-"),
    CUSTOM_VIDEO_VP8("custom-video-VP8-", AgoraRteVideoCodecType.VP8),
    CUSTOM_VIDEO_H264("custom-video-H264-", AgoraRteVideoCodecType.H264),
    CUSTOM_VIDEO_H265("custom-video-H265-", AgoraRteVideoCodecType.H265),
    /**
     * The trailing hyphen keeps this prefix distinct from the GENERIC_H264 and GENERIC_JPEG
     * prefixes, which continue with an underscore instead.
     */
    CUSTOM_VIDEO_GENERIC("custom-video-GENERIC-", AgoraRteVideoCodecType.GENERIC),
    CUSTOM_VIDEO_GENERIC_H264("custom-video-GENERIC_H264-", AgoraRteVideoCodecType.GENERIC_H264),
    CUSTOM_VIDEO_VP9("custom-video-VP9-", AgoraRteVideoCodecType.VP9),
    CUSTOM_VIDEO_GENERIC_JPEG("custom-video-GENERIC_JPEG-", AgoraRteVideoCodecType.GENERIC_JPEG),
    CUSTOM_AUDIO("custom-audio-", audioType = AgoraRteAudioType.CUSTOM);

    companion object {
        fun fromVideoCodecType(codecType: AgoraRteVideoCodecType): AgoraRteSourceType {
            // Returns the first entry with a matching codec; entries without a codec hold null,
            // and an unmatched codec makes first throw NoSuchElementException.
            return entries.first { it.videoCodecType == codecType }
        }
    }
}
