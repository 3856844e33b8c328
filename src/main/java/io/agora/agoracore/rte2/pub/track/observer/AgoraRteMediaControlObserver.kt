/*
 * Callbacks for audio routing, output volume and changes to the system speaker or microphone; the
 * first two have empty default bodies, so implementers need only override the two device-change
 * methods.
 */
package io.agora.agoracore.rte2.pub.track.observer

import io.agora.agoracore.rte2.internal.bean.AgoraRtcDeviceInfo
import io.agora.agoracore.rte2.pub.bean.AgoraAudioOutputRouting

interface AgoraRteMediaControlObserver {
    fun onAudioRouteUpdated(state: AgoraAudioOutputRouting) {
    }

    /**
     * 回调音量信息
     * @param volume 音量
     */
    fun onOutputVolumeIndicationUpdated(volume: Int) {
    }

    /**
     * 系统音频输出播放设备变化，比如用户插入 OTG、耳机、蓝牙、听筒等设备
     */
    fun onSystemSelectedSpeakerChanged(speaker: AgoraRtcDeviceInfo)

    /**
     * 系统音频采集设备变化，比如用户插入 OTG、蓝牙麦克风等设备
     */
    fun onSystemSelectedMicrophoneChanged(micro: AgoraRtcDeviceInfo)
}
