/*
 * Defines the screen audio (loopback) track. It has the same device id, capture state, source type
 * and start/stop pair as the microphone track, but no raw audio data hooks.
 */
package io.agora.agoracore.rte2.pub.track.api

import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioSourceType
import io.agora.agoracore.rte2.pub.bean.AgoraRteMediaSourceState
import io.agora.agoracore.rte2.pub.track.observer.AgoraRteLoopbackTrackObserver
import io.agora.core.common.error.AgoraRteError
import io.agora.core.common.obs.AbsAgoraObserver

/**
 * Typed on AgoraRteLoopbackTrackObserver; start and stop return a nullable AgoraRteError.
 */
abstract class AgoraRteLoopbackTrack : AbsAgoraObserver<AgoraRteLoopbackTrackObserver>() {
    /**
     * 设备id
     * */
    abstract val deviceId: String

    /**
     * 采集状态
     * */
    abstract val state: AgoraRteMediaSourceState

    /**
     * 流音源类型
     * */
    abstract val audioSourceType: AgoraRteAudioSourceType

    /**
     * 开启采集
     */
    abstract fun start(): AgoraRteError?

    /**
     * 停止采集
     */
    abstract fun stop(): AgoraRteError?
}
