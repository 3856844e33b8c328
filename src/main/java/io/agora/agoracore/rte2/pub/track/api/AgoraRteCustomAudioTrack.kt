/*
 * Declares a custom audio track that callers start, feed with raw frames through sendAudioFrame,
 * and stop. Each of these calls returns a nullable AgoraRteError. State changes go to observers
 * held by the AbsAgoraObserver base.
 */
package io.agora.agoracore.rte2.pub.track.api

import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioTrackConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteCustomAudioInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteMediaSourceState
import io.agora.core.common.error.AgoraRteError
import io.agora.core.common.obs.AbsAgoraObserver
import java.nio.ByteBuffer

/**
 * The observer base is typed to AgoraRteCustomAudioTrackObserver, whose callback carries this
 * track's sourceId, config and state together.
 */
abstract class AgoraRteCustomAudioTrack: AbsAgoraObserver<AgoraRteCustomAudioTrackObserver>() {
    /**
     * 列表中的全局唯一sourceId
     */
    abstract val sourceId: String
    /**
     * 音频的配置
     */
    abstract val config: AgoraRteAudioTrackConfig
    /**
     * 音频的状态
     */
    abstract val state: AgoraRteMediaSourceState

    /**
     * 启动
     * @return [AgoraRteError] 启动失败的错误信息
     */
    abstract fun start(): AgoraRteError?
    /**
     * 停止
     * @return [AgoraRteError] 停止失败的错误信息
     */
    abstract fun stop(): AgoraRteError?
    /**
     * 发送自定义音频帧
     */
    abstract fun sendAudioFrame(data: ByteBuffer, frameInfo: AgoraRteCustomAudioInfo): AgoraRteError?
}
