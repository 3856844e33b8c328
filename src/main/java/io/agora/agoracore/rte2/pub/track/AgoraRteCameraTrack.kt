/*
 * Wraps one camera device as a video track. Capture, test, preview and camera-switch calls go to
 * the RTC client or its source manager, and each integer result code is turned into an
 * AgoraRteError by AgoraRteResult.handleResult under the RTC_SDK service and the Rte_Camera
 * module. cameraState records whether the camera was opened through start() or startTest(), and
 * stop() and stopTest() check it through AgoraCameraStateBitmask before closing the device. The
 * observer is registered with the source manager at construction and removed only in release().
 */
package io.agora.agoracore.rte2.pub.track

import android.view.View

import io.agora.agoracore.rte2.code.ErrorCodeModule
import io.agora.agoracore.rte2.code.ErrorCodeService
import io.agora.agoracore.rte2.internal.api.AbsAgoraRtcClient
import io.agora.agoracore.rte2.internal.api.AgoraLocalRenderListener
import io.agora.agoracore.rte2.internal.bean.AgoraRtcCameraCaptureParams
import io.agora.agoracore.rte2.internal.client.AgoraRtcSourceManagerObserver
import io.agora.agoracore.rte2.pub.bean.AgoraRtcCameraPosition
import io.agora.agoracore.rte2.pub.bean.AgoraRteEngineConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteMediaSourceState
import io.agora.agoracore.rte2.pub.bean.AgoraRteScreenCaptureType
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoRenderConfig
import io.agora.agoracore.rte2.pub.track.api.AbsCameraVideoTrack
import io.agora.agoracore.rte2.utils.AgoraRteResult
import io.agora.agoracore.rte2.utils.LogX
import io.agora.core.common.error.AgoraRteError
import io.agora.core.common.obs.FcrCallback

/**
 * The constructor parameters are mutable, and deviceId reads cameraDeviceId on every read, so
 * reassigning it changes which device all later calls address.
 */
class AgoraRteCameraTrack(
    var cameraDeviceId: String,
    var rtcClient: AbsAgoraRtcClient,
    var config: AgoraRteEngineConfig
) : AbsCameraVideoTrack() {
    private val TAG = "AgoraRteCameraVideoTrack"

    /**
     * Set only by startPreview and returned by getMirrorState, so it stays false until the first
     * preview.
     */
    private var isMirror = false
    // Bit flags: 1 = camera opened normally, 2 = camera opened for test
    private var cameraState: Int = 0
    private val cameraStateBitmask = AgoraCameraStateBitmask()
    // 事件监听器
    @get:JvmName("getObserver_2")
    val observer: AgoraRtcSourceManagerObserver = object : AgoraRtcSourceManagerObserver {
        override fun onCameraStateUpdated(
            deviceId: String,
            state: AgoraRteMediaSourceState
        ) {
            super.onCameraStateUpdated(deviceId, state)
            // Relays the new state of this track's own device to its observers.
            if (deviceId == cameraDeviceId) {
                forEachObserver { it.onCameraStateUpdated(cameraDeviceId, state) }
            }
        }

        // This and the remaining callbacks only delegate to the interface defaults; the track
        // reacts to camera state alone.
        override fun onMicrophoneStateUpdated(
            deviceId: String,
            state: AgoraRteMediaSourceState
        ) {
            super.onMicrophoneStateUpdated(deviceId, state)
        }

        override fun onMicrophoneVolumeIndicationUpdated(volume: Int, totalVolume: Int) {
            super.onMicrophoneVolumeIndicationUpdated(volume, totalVolume)
        }

        override fun onLocalCameraVideoStateUpdated(state: Int, error: Int) {
            super.onLocalCameraVideoStateUpdated(state, error)
        }

        override fun onLocalMicrophoneAudioStateUpdated(state: Int, error: Int) {
            super.onLocalMicrophoneAudioStateUpdated(state, error)
        }

        override fun onScreenCaptureStateUpdated(
            sourceId: String,
            type: AgoraRteScreenCaptureType,
            state: AgoraRteMediaSourceState
        ) {
            super.onScreenCaptureStateUpdated(sourceId, type, state)
        }

        override fun onLoopbackRecordingStateUpdated(deviceId: String, state: AgoraRteMediaSourceState) {
            super.onLoopbackRecordingStateUpdated(deviceId, state)
        }
    }

    init {
        // Registering here makes the observer live as soon as the track exists; release() is the
        // only place it is removed.
        rtcClient.sourceManager.addObserver(observer)
    }

    override val deviceId: String get() = cameraDeviceId

    override val state: AgoraRteMediaSourceState get() {
        // When the source manager has no state for this device (null), the track reports CLOSE.
        return rtcClient.sourceManager.getCameraState(deviceId) ?: AgoraRteMediaSourceState.CLOSE
    }

    override fun setCaptureParams(params: AgoraRtcCameraCaptureParams): AgoraRteError? {
        LogX.iAPICallParameters(TAG, "params:${params}")
        // The params are passed through unchanged; a non-success code comes back as the
        // AgoraRteError from handleResult.
        val code = rtcClient.sourceManager.setCameraCaptureParams(deviceId, params)
        return AgoraRteResult.handleResult(
            ErrorCodeService.RTC_SDK,
            ErrorCodeModule.Rte_Camera,
            code
        )
    }

    override fun startTest(): AgoraRteError? {
        // The test flag is set before the device call, so it stays set even when startCameraTest
        // returns an error code.
        cameraState = cameraStateBitmask.enableFlag(cameraState, AgoraCameraStateBitmask.TEST_CAMERA)
        val code = rtcClient.sourceManager.startCameraTest(deviceId)
        return AgoraRteResult.handleResult(
            ErrorCodeService.RTC_SDK,
            ErrorCodeModule.Rte_Camera,
            code
        )
    }

    override fun stopTest(): AgoraRteError? {
        // When this check fails, the test flag is still cleared, but stopCameraTest is skipped and
        // null is returned, so the device stays open for the other mode. Otherwise the flag is
        // cleared and the test capture is stopped.
        if(!cameraStateBitmask.isTestCameraEnabled(cameraState)){
            // 有正常模式已经启动摄像头
            cameraState = cameraStateBitmask.disableFlag(cameraState, AgoraCameraStateBitmask.TEST_CAMERA)
            LogX.w(TAG, "camera is opened, stopTest is not close camera, if you want to close camera, please call stopCamera() first")
            return null
        }
        cameraState = cameraStateBitmask.disableFlag(cameraState, AgoraCameraStateBitmask.TEST_CAMERA)
        val code = rtcClient.sourceManager.stopCameraTest(deviceId)
        return AgoraRteResult.handleResult(
            ErrorCodeService.RTC_SDK,
            ErrorCodeModule.Rte_Camera,
            code
        )
    }

    override fun start(): AgoraRteError? {
        // As in startTest, the flag is set before openCamera runs and is not rolled back if the
        // returned code is an error.
        cameraState = cameraStateBitmask.enableFlag(cameraState, AgoraCameraStateBitmask.CAMERA)
        val code = rtcClient.sourceManager.openCamera(deviceId)
        return AgoraRteResult.handleResult(
            ErrorCodeService.RTC_SDK,
            ErrorCodeModule.Rte_Camera,
            code
        )
    }

    override fun stop(): AgoraRteError? {
        // Mirrors stopTest: when the check fails, flag 1 is cleared and null is returned without
        // calling closeCamera.
        if(!cameraStateBitmask.isCameraEnabled(cameraState)){
            // 有test模式已经启动摄像头
            cameraState = cameraStateBitmask.disableFlag(cameraState, AgoraCameraStateBitmask.CAMERA)
            LogX.w(TAG, "test camera is opened, stop is not close camera , if you want to close camera, please call stopTest() first")
            return null
        }
        cameraState = cameraStateBitmask.disableFlag(cameraState, AgoraCameraStateBitmask.CAMERA)
        val code = rtcClient.sourceManager.closeCamera(deviceId)
        return AgoraRteResult.handleResult(
            ErrorCodeService.RTC_SDK,
            ErrorCodeModule.Rte_Camera,
            code
        )
    }

    override fun startPreview(
        videoView: View,
        config: AgoraRteVideoRenderConfig,
        listener: AgoraLocalRenderListener?
    ): AgoraRteError? {
        // Stored before rendering starts, so getMirrorState reports the requested value even if
        // startRenderCameraPreview fails.
        isMirror = config.isMirror
        LogX.iAPICallParameters(TAG, "videoView:${videoView} config:${config} listener:${listener}")
        val code = rtcClient.startRenderCameraPreview(
            deviceId,
            videoView,
            config.renderMode,
            config.isMirror,
            config.backgroundColor,
            listener
        )
        return AgoraRteResult.handleResult(
            ErrorCodeService.RTC_SDK,
            ErrorCodeModule.Rte_Camera,
            code
        )
    }

    override fun stopPreview(videoView: View): AgoraRteError? {
        LogX.iAPICallParameters(TAG, "videoView:${videoView}")
        // The preview is stopped by view alone; the track's device id is not passed.
        val code = rtcClient.stopRenderCameraPreview(videoView)
        return AgoraRteResult.handleResult(
            ErrorCodeService.RTC_SDK,
            ErrorCodeModule.Rte_Camera,
            code
        )
    }

    override fun stopPreviewOnAllCanvas(sourceId: String): AgoraRteError? {
        LogX.iAPICallParameters(TAG, "sourceId:${sourceId}")
        // The caller's sourceId is forwarded as is; this track's device id plays no part in this
        // call.
        val code = rtcClient.stopRenderScreenPreviewOnAllCanvas(sourceId)
        return AgoraRteResult.handleResult(
            ErrorCodeService.RTC_SDK,
            ErrorCodeModule.Rte_Camera,
            code
        )
    }

    override fun switchPosition(): AgoraRteError? {
        // switchCamera takes no device id, so it acts on whichever camera the source manager
        // controls; position reads that same shared state.
        val code = rtcClient.sourceManager.switchCamera()
        return AgoraRteResult.handleResult(
            ErrorCodeService.RTC_SDK,
            ErrorCodeModule.Rte_Camera,
            code
        )
    }

    override val position: AgoraRtcCameraPosition get() {
        return rtcClient.sourceManager.getCameraPosition()
    }

    override fun getMirrorState(): Boolean = isMirror

    override fun release(callback: FcrCallback<Any>?) {
        // The base release runs first with the callback, then the observer is removed, after which
        // no further camera state changes are relayed.
        super.release(callback)
        LogX.iAPICallParameters(TAG, "release:${callback}")
        rtcClient.sourceManager.removeObserver(observer)
    }
}
