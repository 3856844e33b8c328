/*
 * Observer action that reports the ABORTED connection state for the client's channel, reading
 * rtcChannelId when invoked rather than when constructed.
 */
package io.agora.agoracore.rte2.internal

import io.agora.agoracore.rte2.internal.bean.AgoraRtcConnectionState
import io.agora.agoracore.rte2.observer.AgoraRtcChannelClientObserver

private class AgoraRtcChannelClientMonitorAbortedLambda(
    private val client: AgoraRtcChannelClient
): (AgoraRtcChannelClientObserver) -> Unit {
    override fun invoke(it: AgoraRtcChannelClientObserver) {
        it.onConnectionStateUpdated(client.rtcChannelId, AgoraRtcConnectionState.ABORTED)
    }
}
