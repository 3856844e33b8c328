/*
 * Declares optional RTM callbacks for peer and channel text messages, connection state changes and
 * token expiry, all with empty default bodies.
 */
package io.agora.agoracore.rte2.observer

import io.agora.agoracore.rte2.internal.bean.AgoraRteConnectionState

/**
 * RTM client observer
 */
interface AgoraRtmClientObserver {

    fun onPeerMessageReceived(userId: String, message: String) {}

    fun onChannelMessageReceived(channelId: String, message: String) {}

    /**
     * RTM connection state changed callback
     */
    fun onConnectionStateUpdated(state: AgoraRteConnectionState) {}

    /**
     * RTM token privilege expire callback
     */
    fun onTokenPrivilegeWillExpire(channelName: String?) {}
}
