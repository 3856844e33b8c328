/*
 * Implements every audio raw-data callback with an empty body, so subclasses override only the
 * ones they need.
 */
package io.agora.agoracore.rte2.observer

import io.agora.agoracore.rte2.internal.bean.AgoraRteAudioRawData

/**
 * Left open so it can be extended.
 */
open class AgoraRteMediaRawDataSimpleObserver: AgoraRteMediaRawDataObserver {
    override fun onAudioRawDataRecorded(data: AgoraRteAudioRawData) {

    }

    override fun onAudioRawDataBeforeMixed(
        roomUuid: String,
        streamUuid: String,
        data: AgoraRteAudioRawData
    ) {

    }

    override fun onAudioRawDataMixed(roomUuid: String, data: AgoraRteAudioRawData) {

    }
}
