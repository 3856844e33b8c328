/*
 * Observer action that reports one remote user's volume, passing the AudioVolumeInfo uid as text
 * with the volume and the client's rtcChannelId.
 */
package io.agora.agoracore.rte2.internal

import io.agora.agoracore.rte2.observer.AgoraRtcChannelClientObserver
import io.agora.rtc2.IRtcEngineEventHandler

private class AgoraRtcChannelClientVolumeUpdateLambda(
    private val volumeInfo: IRtcEngineEventHandler.AudioVolumeInfo,
    private val volume: Int,
    private val client: AgoraRtcChannelClient
): (AgoraRtcChannelClientObserver) -> Unit {
    override fun invoke(it: AgoraRtcChannelClientObserver) {
        // A uid of 1234 is passed as "1234", and rtcChannelId is read when the action runs.
        it.onRemoteAudioVolumeUpdated("${this.volumeInfo.uid}", this.volume, this.client.rtcChannelId)

    }
}
