/*
 * Observer action that forwards a connection state fixed at construction, together with the
 * client's rtcChannelId read at call time, to each observer it is applied to.
 */
package io.agora.agoracore.rte2.internal

import io.agora.agoracore.rte2.internal.bean.AgoraRtcConnectionState
import io.agora.agoracore.rte2.observer.AgoraRtcChannelClientObserver

private class AgoraRtcChannelClientConnectionStateLambda(
    private val client: AgoraRtcChannelClient,
    private val connectState: AgoraRtcConnectionState
): (AgoraRtcChannelClientObserver) -> Unit {
    override fun invoke(it: AgoraRtcChannelClientObserver) {
        it.onConnectionStateUpdated(client.rtcChannelId, connectState)
    }
}
