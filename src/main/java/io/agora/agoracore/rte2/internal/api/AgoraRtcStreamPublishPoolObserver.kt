/*
 * Module-internal callbacks about a publish item joining, updating options, leaving or setting an
 * encoder config. All four have empty default bodies, so implementers override only the events
 * they handle.
 */
package io.agora.agoracore.rte2.internal.api

import io.agora.agoracore.rte2.internal.bean.AgoraRtcStreamPublishItem

internal interface AgoraRtcStreamPublishPoolObserver {
    fun onConnectionJoinChannel(item: AgoraRtcStreamPublishItem) {
    }

    fun onUpdateChannelOptions(item: AgoraRtcStreamPublishItem) {
    }

    fun onConnectionLeaveChannel(item: AgoraRtcStreamPublishItem) {
    }

    fun onConnectionSetVideoEncoderConfig(item: AgoraRtcStreamPublishItem) {
    }
}
