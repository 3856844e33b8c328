/*
 * Defines processing switches for local audio: automatic gain control, acoustic echo cancellation,
 * a separate echo cancellation pair, and an AI denoise level that can be set and read back. State
 * is exposed through read-only Boolean properties and getters, while changes go through explicit
 * enable and disable calls.
 */
package io.agora.agoracore.rte2.pub.track.api

import io.agora.agoracore.rte2.pub.track.bean.AgoraRtcAiDenoiseLevel
import io.agora.agoracore.rte2.pub.track.observer.AgoraRteAudioEffectEnhancerObserver
import io.agora.core.common.obs.AbsAgoraObserver

/**
 * Typed on AgoraRteAudioEffectEnhancerObserver. The enable, disable and setAiDenoiseLevel methods
 * return an Int result code rather than the nullable AgoraRteError used by the track classes.
 */
abstract class AgoraRteAudioEffectEnhancer :
    AbsAgoraObserver<AgoraRteAudioEffectEnhancerObserver>() {

    /**
     * 判断启动AgoraRteAGC
     * */
    abstract val aGCEnable: Boolean

    /**
     * 启动 AgoraRteAGC（Automatic Gain Control）
     * AgoraRteAGC 可自动调整麦克风的输入信号强度，使输出音量更加平衡。此方法适用于麦克风音量忽大忽小的场景。
     * */
    abstract fun enableAGC(): Int

    /**
     * 关闭 AgoraRteAGC（Automatic Gain Control）
     * AgoraRteAGC 可自动调整麦克风的输入信号强度，使输出音量更加平衡。此方法适用于麦克风音量忽大忽小的场景。
     * */
    abstract fun disableAGC(): Int

    /**
     * 判断启动AEC
     * */
    abstract val aECEnable: Boolean

    /**
     * 启动 AEC（Acoustic Echo Cancellation）
     * */
    abstract fun enableAEC(): Int

    /**
     * 关闭 AEC（Acoustic Echo Cancellation）
     * */
    abstract fun disableAEC(): Int

    /**
     * 设置 AI 超级降噪等级
     * */
    abstract fun setAiDenoiseLevel(level: AgoraRtcAiDenoiseLevel): Int

    /**
     * 获取 AI 超级降噪等级
     * */
    abstract fun getAiDenoiseLevel(): AgoraRtcAiDenoiseLevel

    /**
     * 判断启动ANS
     * */
    abstract val aNSEnable: Boolean

    /**
     * 启动回声消除
     * */
    abstract fun enableEchoCancellation(): Int

    /**
     * 关闭回声消除
     * */
    abstract fun disableEchoCancellation(): Int

    /**
     * 获取回声消除启用状态
     * */
    abstract fun getEchoCancellationEnable(): Boolean
}
