/*
 * Runs when the channel is aborted: it logs the event, leaves the channel, and then tells every
 * observer that the state is ABORTED.
 */
package io.agora.agoracore.rte2.internal

import io.agora.agoracore.rte2.internal.bean.AgoraRtcConnectionState
import io.agora.agoracore.rte2.utils.LogX

private class AgoraRtcChannelClientMonitorAbortedAction(
    private val client: AgoraRtcChannelClient
): () -> Unit {
    override fun invoke() {
        LogX.i(client.TAG ,"rtc notify aborted ${client.rtcChannelId}")
        // The client leaves before observers are notified, so they get the update only after the
        // leave call.
        client.leave()
        this.client.forEachObserver {
            it.onConnectionStateUpdated(client.rtcChannelId, AgoraRtcConnectionState.ABORTED)
        }
    }
}
