/*
 * Delivers raw audio as AgoraRteAudioRawData at three points: frames recorded from devices, one
 * remote stream before mixing, and the mixed playback output. None of the methods has a default
 * body. The before-mixed callback takes roomUuid, then streamUuid, then data, which differs from
 * the data-first order in AgoraRteAudioRawDataOutputObserver.
 */
package io.agora.agoracore.rte2.observer

import io.agora.agoracore.rte2.internal.bean.AgoraRteAudioRawData

interface AgoraRteMediaRawDataObserver {
    /** Retrieves the audio data from recording devices.
     * @param data The audio data. See [AgoraRteAudioRawData].
     */
    fun onAudioRawDataRecorded(data: AgoraRteAudioRawData)

    /**Retrieves the audio data of a remote stream before mixing.
     * @param roomUuid The room ID.
     * @param streamUuid The stream ID.
     * @param data The audio data. See [AgoraRteAudioRawData].
     */
    fun onAudioRawDataBeforeMixed(
        roomUuid: String,
        streamUuid: String,
        data: AgoraRteAudioRawData
    )

    /** Retrieves the mixed audio data for playback.
     * @param roomUuid The room ID.
     * @param data The audio data. See [AgoraRteAudioRawData].
     */
    fun onAudioRawDataMixed(roomUuid: String,data: AgoraRteAudioRawData)
}
