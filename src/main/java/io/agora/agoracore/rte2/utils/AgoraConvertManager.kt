/*
 * Translates between two forms of media and link state. It maps nullable 0/1 video and audio flags
 * to AgoraRteStreamType and back, and maps RTM link states to AgoraRteConnectionState.
 * getStreamType and getVideoAudioState are inverses for flags 0 and 1, so BOTH becomes [1, 1] and
 * returns to BOTH. Nothing here keeps state.
 */
package io.agora.agoracore.rte2.utils

import io.agora.agoracore.rte2.internal.bean.AgoraRteConnectionState
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamType
import io.agora.rtm.RtmConstants

internal object AgoraConvertManager {

    fun getStreamType(videoState: Int?, audioState: Int?): AgoraRteStreamType {
        return if (videoState == 1 && audioState == 1) {
            AgoraRteStreamType.BOTH
        } else if (videoState == 1 && (audioState == 0 || audioState == null)) {
            AgoraRteStreamType.VIDEO
        } else  if ((videoState == 0 || videoState == null) && audioState == 1) {
            AgoraRteStreamType.AUDIO
        } else {
            AgoraRteStreamType.NONE
        }
    }

    fun getVideoAudioState(streamType: AgoraRteStreamType): IntArray {
        // Index 0 holds the video flag and index 1 the audio flag, the same order in which
        // getStreamType takes its arguments.
        val result = IntArray(2)
        var videoState = 0
        var audioState = 0
        when (streamType) {
            AgoraRteStreamType.BOTH -> {
                videoState = 1
                audioState = 1
            }
            AgoraRteStreamType.VIDEO -> {
                videoState = 1
                audioState = 0
            }
            AgoraRteStreamType.AUDIO -> {
                videoState = 0
                audioState = 1
            }
            else -> {
                videoState = 0
                audioState = 0
            }
        }
        result[0] = videoState
        result[1] = audioState
        return result
    }


    /**
     *
     * @param state State
     * @param reason RtmLinkStateChangeReason
     * @return AgoraRteConnectionState, or null for IDLE and SUSPENDED
     */
    fun convertConnectionState(
        state: RtmConstants.RtmLinkState,
        reason: RtmConstants.RtmLinkStateChangeReason
    ): AgoraRteConnectionState? {
        return when (state) {
            RtmConstants.RtmLinkState.IDLE -> {
                null
            }
            RtmConstants.RtmLinkState.FAILED -> {
                AgoraRteConnectionState.ABORTED
            }
            RtmConstants.RtmLinkState.DISCONNECTED -> {
                AgoraRteConnectionState.DISCONNECTED
            }
            RtmConstants.RtmLinkState.SUSPENDED -> {
                null
            }
            RtmConstants.RtmLinkState.CONNECTING -> {
                // The reason is read only for CONNECTING, where an automatic reconnect is reported
                // as RECONNECTING. Every other state maps by state alone, and IDLE and SUSPENDED
                // give null.
                if (reason == RtmConstants.RtmLinkStateChangeReason.AUTO_RECONNECT) {
                    AgoraRteConnectionState.RECONNECTING
                } else {
                    AgoraRteConnectionState.CONNECTING
                }
            }
            RtmConstants.RtmLinkState.CONNECTED -> {
                AgoraRteConnectionState.CONNECTED
            }
        }
    }
}
