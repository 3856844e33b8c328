/*
 * Declares a custom track that sends video which is already encoded. It is started, fed frames
 * through sendEncodedFrame with an explicit key-frame flag, and stopped, each call returning a
 * nullable AgoraRteError. The codec is fixed per track through videoCodecType.
 */
package io.agora.agoracore.rte2.pub.track.api

import io.agora.agoracore.rte2.pub.bean.AgoraRteEncodedVideoFrameInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteMediaSourceState
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoCodecType
import io.agora.core.common.error.AgoraRteError
import io.agora.core.common.obs.AbsAgoraObserver
import java.nio.ByteBuffer

/**
 * Top-level mutable flag visible across the whole process, false by default.
 */
var isDebugSendCustomEncodedVideoTrack = false
/**
 * Observers are typed to AgoraRteCustomEncodedVideoTrackObserver, which reports the codec type
 * alongside the state.
 */
abstract class AgoraRteCustomEncodedVideoTrack: AbsAgoraObserver<AgoraRteCustomEncodedVideoTrackObserver>() {
    /**
     * 列表中的全局唯一sourceId
     */
    abstract val sourceId: String

    /**
     * 视频编码类型
     */
    abstract val videoCodecType: AgoraRteVideoCodecType

    /**
     * 自定义编码视频的状态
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
     * 发送编码帧
     */
    abstract fun sendEncodedFrame(data: ByteBuffer, isKeyFrame: Boolean, frameInfo: AgoraRteEncodedVideoFrameInfo): AgoraRteError?
}
