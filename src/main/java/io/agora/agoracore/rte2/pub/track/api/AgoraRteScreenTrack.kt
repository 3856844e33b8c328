/*
 * Defines a screen sharing video track: source id, capture state and video source type, plus two
 * ways to start sharing and a stop call. It also has a capability check that needs an Android
 * Context.
 */
package io.agora.agoracore.rte2.pub.track.api

import android.content.Context

import io.agora.agoracore.rte2.internal.bean.AgoraRtcScreenCaptureParams
import io.agora.agoracore.rte2.pub.bean.AgoraRteMediaSourceState
import io.agora.agoracore.rte2.pub.bean.AgoraRteScreenCaptureType
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoSourceType
import io.agora.agoracore.rte2.pub.track.observer.AgoraRteScreenVideoTrackObserver
import io.agora.core.common.error.AgoraRteError
import io.agora.core.common.obs.AbsAgoraObserver

/**
 * Typed on AgoraRteScreenVideoTrackObserver. The two start overloads both take an
 * AgoraRteScreenCaptureType and differ only in whether AgoraRtcScreenCaptureParams are passed.
 * isCapabilitySupported returns a plain Boolean rather than an error.
 */
abstract class AgoraRteScreenTrack : AbsAgoraObserver<AgoraRteScreenVideoTrackObserver>() {
    /**
     * 屏幕共享源Id
     */
    abstract val sourceId: String

    /**
     * 采集状态
     * */
    abstract val state: AgoraRteMediaSourceState

    /**
     * 视频源类型
     * */
    abstract val videoSourceType: AgoraRteVideoSourceType

    /**
     * 开始屏幕共享
     */
    abstract fun start(
        type: AgoraRteScreenCaptureType,
        params: AgoraRtcScreenCaptureParams
    ): AgoraRteError?

    /**
     * 开始屏幕共享
     */
    abstract fun start(type: AgoraRteScreenCaptureType): AgoraRteError?


    /**
     * 停止屏幕共享
     */
    abstract fun stop(): AgoraRteError?

    /**
     * 是否支持当前能力
     */
    abstract fun isCapabilitySupported(context: Context): Boolean

}
