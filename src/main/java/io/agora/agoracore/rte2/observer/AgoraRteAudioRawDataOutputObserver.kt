package io.agora.agoracore.rte2.observer

import io.agora.agoracore.rte2.internal.bean.AgoraRteAudioRawData

/**
 * RTC audio output callback
 */
interface AgoraRteAudioRawDataOutputObserver {
    /** Retrieves the audio frame of a specified stream before mixing.
     * @param data The audio data. See [AgoraRteAudioRawData].
     * @param streamUuid The stream ID.
     * @param roomUuid The room ID.
     */
    fun onAudioRawDataBeforeMixed(data: AgoraRteAudioRawData, streamUuid: String, roomUuid: String)

    /** Retrieves the mixed audio data for playback.
     * @param roomUuid The room ID.
     * @param data The audio data. See [AgoraRteAudioRawData].
     */
    fun onAudioRawDataMixed(roomUuid: String, data: AgoraRteAudioRawData)
}
