/*
 * Defines the entry point for local media: it hands out camera, microphone, screen and loopback
 * tracks, the video and audio effect enhancers, and device lists, and it creates and looks up
 * custom audio and custom encoded video tracks. It also controls playback volume,
 * volume indication, speaker state and audio output routing. Each track getter has a
 * default form and a deviceId form, and the ids come from the AgoraRtcDeviceInfo objects returned
 * by the list and info methods. Public observers use AgoraRteMediaControlObserver through the base
 * class, while a second, internal observer set is managed by module-internal methods.
 */
package io.agora.agoracore.rte2.pub.track.api

import io.agora.agoracore.rte2.internal.bean.AgoraRtcDeviceInfo
import io.agora.agoracore.rte2.pub.bean.AgoraAudioOutputRouting
import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioTrackConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoCodecType
import io.agora.agoracore.rte2.pub.track.observer.AgoraRteInternalMediaControlObserver
import io.agora.agoracore.rte2.pub.track.observer.AgoraRteMediaControlObserver
import io.agora.core.common.error.AgoraRteError
import io.agora.core.common.obs.AbsAgoraObserver

/**
 * Also implements AgoraRteMediaPrivateControl, so setAudioRouteMode is reachable on the same
 * object. isSpeakerEnabled is read-only, and speaker playback is switched through
 * setEnableSpeaker. getSystemSelectedMicrophone and getSystemSelectedSpeaker return nullable
 * device info, so callers must handle null. The two volume methods differ in scope:
 * adjustPlaybackAudioVolume acts on the mixed audio of all remote users, and adjustOutputVolume
 * acts on the final played signal. enableAudioVolumeIndication takes its interval in milliseconds
 * plus a smoothing factor and returns nothing. The three internal observer methods carry Kotlin's
 * internal modifier, so only code in the same module can call them.
 */
abstract class AgoraRteMediaControl : AbsAgoraObserver<AgoraRteMediaControlObserver>(),
    AgoraRteMediaPrivateControl {

    /**
     * 判断扬声器音频是否开启
     * */
    abstract val isSpeakerEnabled: Boolean

    /**
     * 获取默认摄像头视频流
     * @return AbsCameraVideoTrack
     */
    abstract fun getCameraVideoTrack(): AbsCameraVideoTrack

    /**
     * 根据设备id获取摄像头视频流
     * @return AbsCameraVideoTrack
     */
    abstract fun getCameraVideoTrack(deviceId: String): AbsCameraVideoTrack

    /**
     * 获取默认麦克风音频流
     * @return AbsMicrophoneAudioTrack
     */
    abstract fun getMicrophoneAudioTrack(): AbsMicrophoneAudioTrack

    /**
     * 根据设备id获取麦克风音频流
     * @return AbsMicrophoneAudioTrack
     */
    abstract fun getMicrophoneAudioTrack(deviceId: String): AbsMicrophoneAudioTrack

    /**
     * 视频美颜与背景处理
     * @return VideoEffectEnhancer
     */
    abstract fun getVideoEffectEnhancer(): AgoraRteVideoEffectEnhancer

    /**
     * 音频 AGC / AEC / ANS
     * @return AgoraRteAudioEffectEnhancer
     */
    abstract fun getAudioEffectEnhancer(): AgoraRteAudioEffectEnhancer

    /**
     * 获取桌面流
     * @return AgoraRteScreenTrack
     */
    abstract fun getScreenTrack(): AgoraRteScreenTrack

    /**
     * 根据设备id获取桌面流
     * @return AgoraRteScreenTrack
     */
    abstract fun getScreenTrack(deviceId: String): AgoraRteScreenTrack

    /**
     * 获取屏幕音流
     * @return AgoraRteLoopbackTrack
     */
    abstract fun getLoopbackTrack(): AgoraRteLoopbackTrack

    /**
     * 根据设备id获取屏幕音流
     * @return AgoraRteLoopbackTrack
     */
    abstract fun getLoopbackTrack(deviceId: String): AgoraRteLoopbackTrack

    /**
     * 摄像头设备对象列表
     */
    abstract fun getCameraList(): List<AgoraRtcDeviceInfo>

    /**
     * 麦克风设备对象列表
     */
    abstract fun getMicrophoneList(): List<AgoraRtcDeviceInfo>

    /**
     * 屏幕设备对象
     */
    abstract fun getScreenInfo(): AgoraRtcDeviceInfo

    /**
     * 屏幕音流设备对象
     */
    abstract fun getLoopbackInfo(): AgoraRtcDeviceInfo

    /**
     * 开启音量提示
     * @param interval: 设置音量提示的时间间隔，单位为ms
     * @param smooth: 平滑系数
     */
    abstract fun enableAudioVolumeIndication(interval: Int, smooth: Int)

    /**
     * 调整音频播放的音量，将播放所有远端用户的混合后的音频信号
     * @param volume 音量
     */
    abstract fun adjustPlaybackAudioVolume(volume: Int): AgoraRteError?

    /**
     * 调整最终播放的音频信号音量。
     * @param volume 音量
     */
    abstract fun adjustOutputVolume(volume: Int): AgoraRteError?

    /**
     * 获取音频播放路由(扬声器/蓝牙等)
     */
    abstract fun getAudioOutputRouting(): AgoraAudioOutputRouting

    /**
     * 当前System选择的麦克风设备对象
     */
    abstract fun getSystemSelectedMicrophone(): AgoraRtcDeviceInfo?

    /**
     * 当前System选择的扬声器设备对象
     */
    abstract fun getSystemSelectedSpeaker(): AgoraRtcDeviceInfo?

    /**
     设置是否开启扬声器播放
     */
    abstract fun setEnableSpeaker(enable: Boolean): AgoraRteError?

    /**
     * 创建自定义编码视频轨
     */
    abstract fun createCustomEncodedVideoTrack(codecType: AgoraRteVideoCodecType): AgoraRteCustomEncodedVideoTrack

    /**
     * 根据sourceId获取自定义编码视频轨，没有则返回null
     */
    abstract fun getCustomEncodedVideoTrack(sourceId: String): AgoraRteCustomEncodedVideoTrack?

    /**
     * 创建自定义音频轨
     */
    abstract fun createCustomAudioTrack(config: AgoraRteAudioTrackConfig): AgoraRteCustomAudioTrack

    /**
     * 根据sourceId获取自定义音频轨，没有则返回null
     */
    abstract fun getCustomAudioTrack(sourceId: String): AgoraRteCustomAudioTrack?

    /**
     * 添加采集相关监听(内部使用)
     */
    internal abstract fun addInternalMediaControlObserver(internalMediaControlObserver: AgoraRteInternalMediaControlObserver)

    /**
     * 删除采集相关监听(内部使用)
     */
    internal abstract fun removeInternalMediaControlObserver(internalMediaControlObserver: AgoraRteInternalMediaControlObserver)

    /**
     * 删除所有采集相关监听(内部使用)
     */
    internal abstract fun removeAllInternalMediaControlObservers()

}
