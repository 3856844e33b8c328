/*
 * Abstract player for remote streams that subscribes video by layer, renders it into Android
 * Views, plays or stops audio, sets its volume, takes snapshots and taps raw audio data. Most
 * calls return an AgoraRteError? instead of throwing. takeSnapshot reports through its callback,
 * and raw-audio observers are kept apart from the AbsAgoraObserver list.
 */
package io.agora.agoracore.rte2.pub.api

import android.view.View
import io.agora.agoracore.rte2.internal.api.AgoraRemoteRenderListener
import io.agora.agoracore.rte2.internal.bean.AgoraRtcSnapshotInfo
import io.agora.agoracore.rte2.observer.AgoraRteAudioRawDataOutputObserver
import io.agora.agoracore.rte2.observer.AgoraRteStreamPlayerObserver
import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioRawDataConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioRawDataOutputPosition
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamLayer
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoRenderConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoStreamType
import io.agora.core.common.error.AgoraRteError
import io.agora.core.common.obs.AbsAgoraObserver
import io.agora.core.common.obs.AgoraCallback

/**
 * Stream-player observers register through the inherited AbsAgoraObserver methods.
 */
abstract class AgoraRteStreamPlayer : AbsAgoraObserver<AgoraRteStreamPlayerObserver>() {

    /**
     * Subscription is set per stream and layer, while unsubscribe takes only the streamId.
     */
    abstract fun subscribeRemoteVideoStream(streamId: String, streamLayer: AgoraRteStreamLayer): AgoraRteError?

    abstract fun unsubscribeRemoteVideoStream(streamId: String): AgoraRteError?

    abstract fun startRenderRemoteVideoStream(
        streamId: String,
        streamType: AgoraRteVideoStreamType,
        videoView: View,
        config: AgoraRteVideoRenderConfig,
        listener: AgoraRemoteRenderListener? = null
    ): AgoraRteError?

    abstract fun stopRenderRemoteVideoStream(videoView: View): AgoraRteError?

    abstract fun stopRenderRemoteVideoStreamOnAllCanvas(streamId: String): AgoraRteError?

    abstract fun starPlayRemoteAudioStream(streamId: String): AgoraRteError?

    abstract fun stopPlayRemoteAudioStream(streamId: String): AgoraRteError?

    abstract fun setAudioRawDataConfig(
        config: AgoraRteAudioRawDataConfig,
        position: AgoraRteAudioRawDataOutputPosition
    ): AgoraRteError?

    abstract fun takeSnapshot(streamId: String, filePath: String, callback: AgoraCallback<AgoraRtcSnapshotInfo>)

    /**
     * Sets the video type per stream by id, apart from the layer passed to
     * subscribeRemoteVideoStream.
     */
    abstract fun setRemoteVideoStreamType(streamId: String, type: AgoraRteVideoStreamType): AgoraRteError?

    abstract fun addAudioRawDataObserver(observer: AgoraRteAudioRawDataOutputObserver)

    /**
     * Takes an observer instance, as addAudioRawDataObserver does, and neither call returns an
     * error.
     */
    abstract fun removeAudioRawDataObserver(observer: AgoraRteAudioRawDataOutputObserver)

    /**
     * Volume is a plain Int per streamId, and no range is declared here.
     */
    abstract fun adjustRemoteAudioStreamVolume(streamId: String, volume:Int): AgoraRteError?
}
