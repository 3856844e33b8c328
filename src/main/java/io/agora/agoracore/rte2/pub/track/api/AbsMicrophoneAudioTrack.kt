/*
 * Defines the public contract of a microphone audio track: device id, capture state, audio source
 * type and starting or stopping capture. It also delivers raw audio data to registered observers
 * according to a configurable AgoraRteAudioRawDataConfig.
 */
package io.agora.agoracore.rte2.pub.track.api

import io.agora.agoracore.rte2.observer.AgoraRteMediaRawDataObserver
import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioRawDataConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioSourceType
import io.agora.agoracore.rte2.pub.bean.AgoraRteMediaSourceState
import io.agora.agoracore.rte2.pub.track.observer.AgoraRteMicrophoneTrackObserver
import io.agora.core.common.error.AgoraRteError
import io.agora.core.common.obs.AbsAgoraObserver

/**
 * Raw-data observers are added and removed in pairs. setAudioRawDataConfig returns Unit, so unlike
 * start and stop it reports no error to the caller.
 */
abstract class AbsMicrophoneAudioTrack : AbsAgoraObserver<AgoraRteMicrophoneTrackObserver>() {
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

    /**
     * 设置音频数据回调参数
     */
    abstract fun setAudioRawDataConfig(config: AgoraRteAudioRawDataConfig)

    /**
     * 注册音频裸数据回调
     */
    abstract fun addAudioRawDataObserver(observer: AgoraRteMediaRawDataObserver)

    /**
     * 移除音频裸数据回调
     */
    abstract fun removeAudioRawDataObserver(observer: AgoraRteMediaRawDataObserver)
}
