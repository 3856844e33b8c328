/*
 * Gives every callback of AgoraRtcChannelClientObserver a body that does nothing, so a listener
 * can extend this class and override only the channel, stream, stats and message events it needs.
 * The class holds no state and needs no order of calls, and each method returns without effect
 * unless a subclass replaces it.
 */
package io.agora.agoracore.rte2.observer.impl

import io.agora.agoracore.rte2.internal.bean.AgoraRtcConnectionState
import io.agora.agoracore.rte2.internal.bean.AgoraRtcNetworkStats
import io.agora.agoracore.rte2.observer.AgoraRtcChannelClientObserver
import io.agora.agoracore.rte2.pub.bean.AgoraRteLocalAudioStats
import io.agora.agoracore.rte2.pub.bean.AgoraRteLocalVideoStats
import io.agora.agoracore.rte2.pub.bean.AgoraRteRemoteAudioStats
import io.agora.agoracore.rte2.pub.bean.AgoraRteRemoteVideoStats
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamMessage
import io.agora.rtc2.IRtcEngineEventHandler

/**
 * This class is abstract but declares no abstract members, so a subclass or anonymous object may
 * override any number of these callbacks, including none.
 */
abstract class AgoraRtcChannelClientSimpleObserver : AgoraRtcChannelClientObserver {
    override fun onRemoteStreamJoined(streamId: String, channelId: String) {}
    override fun onRemoteStreamLeft(streamId: String, channelId: String) {}
    override fun onRemoteAudioVolumeUpdated(streamId: String, volume: Int, channelId: String) {}

    override fun onNetworkQualityUpdated(
        streamId: String,
        txQuality: Int,
        rxQuality: Int,
        channelId: String
    ) {
    }
    
    /**
     * Unlike its neighbours, this callback passes its arguments to the interface's own default
     * body instead of doing nothing, so an override that skips super loses that behaviour.
     */
    override fun onVideoStreamSizeChanged(streamId: String, width: Int, height: Int) {
        super.onVideoStreamSizeChanged(streamId, width, height)
    }

    override fun onNetworkStatsUpdated(stats: AgoraRtcNetworkStats, channelId: String) {}
    override fun onChannelErrorOccurred(channelId: String,code: Int, errorMessage: String) {}

    /**
     * The stats parameter is nullable, so an override must handle a null RtcStats.
     */
    override fun onChannelStats(channelId: String, stats: IRtcEngineEventHandler.RtcStats?) {}

    override fun onClientRoleChanged(channelId: String, oldRole: Int, newRole: Int) {}

    override fun onLocalVideoStatsUpdated(
        sceneId: String,
        streamId: String,
        stats: AgoraRteLocalVideoStats
    ) {
    }

    override fun onLocalAudioStatsUpdated(
        sceneId: String,
        streamId: String,
        stats: AgoraRteLocalAudioStats
    ) {
    }

    override fun onRemoteVideoStatsUpdated(
        sceneId: String,
        streamId: String,
        stats: AgoraRteRemoteVideoStats
    ) {
    }

    override fun onRemoteAudioStatsUpdated(
        sceneId: String,
        streamId: String,
        stats: AgoraRteRemoteAudioStats
    ) {
    }

    override fun onConnectionStateUpdated(channelId: String, state: AgoraRtcConnectionState) {}

    override fun onStreamMessageReceived(sceneId: String, data: AgoraRteStreamMessage) {}
}
