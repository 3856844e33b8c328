package io.agora.agoracore.rte2.internal.api

import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioSourceType
import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioType
import io.agora.agoracore.rte2.pub.bean.AgoraRteMediaSourceState
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoCodecType
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoSourceType
import io.agora.core.common.obs.AbsAgoraObserver

/**
 * Agora Rtc Stream Publish Pool
 */
internal abstract class IAgoraRtcStreamPublishPool : AbsAgoraObserver<AgoraRtcStreamPublishPoolObserver>() {
    /**
     * Publish Video
     * @param token user key for publish
     * @param streamId stream id for publish
     * @param sourceId source id for publish
     * @param type video source type
     * @param state video source state
     * @param codec video codec type
     */
    abstract fun publishVideo(
        token: String?,
        streamId: String,
        sourceId: String,
        type: AgoraRteVideoSourceType,
        state: AgoraRteMediaSourceState,
        codec: AgoraRteVideoCodecType? = null,
    )

    /**
     * Publish Audio
     * @param token user key for publish
     * @param streamId stream id for publish
     * @param sourceId source id for publish
     * @param type audio source type
     * @param state audio source state
     * @param audioType audio type
     */
    abstract fun publishAudio(
        token: String?,
        streamId: String,
        sourceId: String,
        type: AgoraRteAudioSourceType,
        state: AgoraRteMediaSourceState,
        audioType: AgoraRteAudioType? = null,
    )

    /**
     * Unpublish Video
     * @param streamId stream id for unpublish
     * @param type video source type
     */
    abstract fun unpublishVideo(streamId: String, type: AgoraRteVideoSourceType)

    /**
     * Unpublish Audio
     * @param streamId stream id for unpublish
     * @param type audio source type
     * @param state audio source state
     * @param audioType audio type
     */
    abstract fun unpublishAudio(
        streamId: String,
        type: AgoraRteAudioSourceType,
        state: AgoraRteMediaSourceState,
        audioType: AgoraRteAudioType? = null,
    )

    /**
     * Update Video Source
     * @param sourceId source id for update
     * @param type video source type
     * @param state video source state
     * @param codec video codec type
     */
    abstract fun updateVideoSource(
        sourceId: String,
        type: AgoraRteVideoSourceType,
        state: AgoraRteMediaSourceState,
        codec: AgoraRteVideoCodecType?,
    )

    /**
     * Update Audio Source
     * @param sourceId source id for update
     * @param type audio source type
     * @param state audio source state
     * @param audioType audio type
     */
    abstract fun updateAudioSource(
        sourceId: String,
        type: AgoraRteAudioSourceType,
        state: AgoraRteMediaSourceState,
        audioType: AgoraRteAudioType? = null,
    )
}
