/*
 * Defines the public contract of a camera video track: device id, capture state and camera
 * position. It has separate start/stop pairs for a camera test and for real capture, plus preview
 * bound to an Android View and camera switching. Actions report problems through a nullable
 * AgoraRteError return value rather than by throwing.
 */
package io.agora.agoracore.rte2.pub.track.api

import android.view.View

import io.agora.agoracore.rte2.internal.api.AgoraLocalRenderListener
import io.agora.agoracore.rte2.internal.bean.AgoraRtcCameraCaptureParams
import io.agora.agoracore.rte2.pub.bean.AgoraRtcCameraPosition
import io.agora.agoracore.rte2.pub.bean.AgoraRteMediaSourceState
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoRenderConfig
import io.agora.agoracore.rte2.pub.track.observer.AgoraRteCameraTrackObserver
import io.agora.core.common.error.AgoraRteError
import io.agora.core.common.obs.AbsAgoraObserver

/**
 * Typed on AgoraRteCameraTrackObserver and also implementing AbsCameraVideoTrackPrivate. Preview
 * is released either per View through stopPreview, or for every canvas of one sourceId through
 * stopPreviewOnAllCanvas. The listener argument of startPreview defaults to null, so callers may
 * omit it.
 */
abstract class AbsCameraVideoTrack : AbsAgoraObserver<AgoraRteCameraTrackObserver>(),
    AbsCameraVideoTrackPrivate {
    /**
     * 设备id
     * */
    abstract val deviceId: String

    /**
     * 视频采集状态
     * */
    abstract val state: AgoraRteMediaSourceState

    /**
     * 相机位置
     * */
    abstract val position: AgoraRtcCameraPosition

    /**
     * 设置相机采集参数
     * */
    abstract fun setCaptureParams(params: AgoraRtcCameraCaptureParams): AgoraRteError?


    /**
     * 开始摄像头测试
     */
    abstract fun startTest(): AgoraRteError?

    /**
     * 停止摄像头测试
     */
    abstract fun stopTest(): AgoraRteError?

    /**
     * 开始摄像头采集
     * */
    abstract fun start(): AgoraRteError?

    /**
     * 停止摄像头采集
     * */
    abstract fun stop(): AgoraRteError?

    /**
     * 开始预览并绑定到画布
     * @param videoView
     * @param config 视频绑定配置
     * */
    abstract fun startPreview(
        videoView: View,
        config: AgoraRteVideoRenderConfig,
        listener: AgoraLocalRenderListener? = null
    ): AgoraRteError?

    /**
     * 停止预览
     * @param videoView
     * */
    abstract fun stopPreview(videoView: View): AgoraRteError?

    /**
     * 根据sourceId停止所有画布上的预览
     * @param sourceId
     * */
    abstract fun stopPreviewOnAllCanvas(sourceId: String): AgoraRteError?

    /**
     * 切换摄像头位置
     * */
    abstract fun switchPosition(): AgoraRteError?
}
