package io.agora.agoracore.rte2.observer

import io.agora.agoracore.rte2.internal.bean.AgoraRtcConnectionState
import io.agora.agoracore.rte2.internal.bean.AgoraRtcNetworkStats
import io.agora.agoracore.rte2.pub.bean.AgoraRteLocalAudioStats
import io.agora.agoracore.rte2.pub.bean.AgoraRteLocalVideoStats
import io.agora.agoracore.rte2.pub.bean.AgoraRteRemoteAudioStats
import io.agora.agoracore.rte2.pub.bean.AgoraRteRemoteVideoStats
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamMessage
import io.agora.rtc2.IRtcEngineEventHandler

/**
 * RTC stream client listener
 */
interface AgoraRtcChannelClientObserver {

    /**
     * User joined
     */
    fun onRemoteStreamJoined(streamId: String, channelId: String)

    /**
     * User left
     */
    fun onRemoteStreamLeft(streamId: String, channelId: String)

    /**
     * User volume update
     */
    fun onRemoteAudioVolumeUpdated(streamId: String, volume: Int, channelId: String)

    /**
     * Network score
     */
    fun onNetworkQualityUpdated(streamId: String, txQuality: Int, rxQuality: Int, channelId: String)

    /**
     * Network status change
     */
    fun onNetworkStatsUpdated(stats: AgoraRtcNetworkStats, channelId: String)

    /**
     * RTC channel statistics callback
     */
    fun onChannelStats(channelId: String, stats: IRtcEngineEventHandler.RtcStats?)

    /**
     * channel error
     */
    fun onChannelErrorOccurred(channelId: String, code: Int, errorMessage: String)

    /**
     * client role change
     */
    fun onClientRoleChanged(channelId: String, oldRole: Int, newRole: Int)

    /** Reports local video statistics.

     @param stats Statistics of the local video stream. See: [AgoraRteLocalVideoStats].
     */
    fun onLocalVideoStatsUpdated(sceneId: String, streamId: String, stats: AgoraRteLocalVideoStats)
    /** Reports local audio statistics.

     @param stats Statistics of the local audio stream. See [AgoraRteLocalAudioStats].
     */
    fun onLocalAudioStatsUpdated(sceneId: String, streamId: String, stats: AgoraRteLocalAudioStats)

    /**
     * RTC video callback
     */
    fun onVideoStreamSizeChanged(streamId: String, width: Int, height: Int) {}

    /**
     * RTC video stats callback
     */
    fun onRemoteVideoStatsUpdated(sceneId: String, streamId: String, stats: AgoraRteRemoteVideoStats)


    /**
     * RTC audio stats callback
     */
    fun onRemoteAudioStatsUpdated(sceneId: String, streamId: String, stats: AgoraRteRemoteAudioStats)

    /**
     * RTC connection state callback
     */
    fun onConnectionStateUpdated(channelId: String, state: AgoraRtcConnectionState)

    /**
     * Stream message callback
     */
    fun onStreamMessageReceived(sceneId: String, data: AgoraRteStreamMessage)
}
