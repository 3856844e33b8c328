/*
 * Adapts the client's audio volume handler to a two-argument function, passing the possibly null
 * volume array and the integer volume through unchanged.
 */
package io.agora.agoracore.rte2.internal

import io.agora.rtc2.IRtcEngineEventHandler

private class AgoraRtcChannelClientAudioVolumeFunction(
    private val receiver: AgoraRtcChannelClient
): Function2<Array<out IRtcEngineEventHandler.AudioVolumeInfo>?, Int,  Unit> {
    override fun invoke(volumeInfos: Array<out IRtcEngineEventHandler.AudioVolumeInfo>?, volume: Int) {
        receiver.onAudioVolumeIndication(volumeInfos, volume)
    }
}
