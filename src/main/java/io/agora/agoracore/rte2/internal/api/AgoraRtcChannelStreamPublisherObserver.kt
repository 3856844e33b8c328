/*
 * Callbacks from a channel's stream publisher to the RTC client that owns it. Each local publish
 * or unpublish request of a channel comes here first, so the client can order requests across
 * channels and then run them through the publisher's execute methods; each returns the code of
 * that run, or 0 when it is held back. onLeaveChannel tells the client that a channel is gone.
 */
package io.agora.agoracore.rte2.internal.api

import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioSourceType
import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioType
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoCodecType
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoSourceType

interface AgoraRtcChannelStreamPublisherObserver {
    /**
     * A local video stream of [channelId] asks to be published; sourceId is empty when unknown.
     */
    fun onLocalVideoStreamWillPublish(
        channelId: String,
        token: String?,
        streamId: String,
        sourceId: String,
        type: AgoraRteVideoSourceType,
        streamLayerBitMask: Int,
        codec: AgoraRteVideoCodecType?
    ): Int

    fun onLocalVideoStreamUnpublished(
        channelId: String,
        streamId: String,
        type: AgoraRteVideoSourceType
    ): Int

    /**
     * A local audio stream of [channelId] asks to be published; sourceId is empty when unknown.
     */
    fun onLocalAudioStreamWillPublish(
        channelId: String,
        token: String?,
        streamId: String,
        sourceId: String,
        type: AgoraRteAudioSourceType,
        audioType: AgoraRteAudioType?
    ): Int

    fun onLocalAudioStreamUnpublished(
        channelId: String,
        streamId: String,
        type: AgoraRteAudioSourceType
    ): Int

    /**
     * The channel was left, so its requests can no longer run.
     */
    fun onLeaveChannel(channelId: String)
}
