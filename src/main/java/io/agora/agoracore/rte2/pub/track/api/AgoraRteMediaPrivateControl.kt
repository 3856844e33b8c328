/*
 * Declares the audio route setting, which AgoraRteMediaControl implements; it returns a nullable
 * AgoraRteError.
 */
package io.agora.agoracore.rte2.pub.track.api

import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioRouteMode
import io.agora.core.common.error.AgoraRteError

interface AgoraRteMediaPrivateControl {
    /**
     * 设置音频路由
     * @param mode 通道模式
     * @return ret 成功/失败error返回
     */
    fun setAudioRouteMode(mode: AgoraRteAudioRouteMode): AgoraRteError?
}
