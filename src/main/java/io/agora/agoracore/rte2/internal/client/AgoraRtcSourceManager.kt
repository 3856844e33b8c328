/*
 * An abstract base for capture sources: camera, microphone, screen sharing and speaker loopback
 * recording. Subclasses implement the device operations, which return Int codes or states per
 * device or source id. Observers of type AgoraRtcSourceManagerObserver are registered through the
 * AbsAgoraObserver base. The class itself holds shared state: a screen-share state map keyed by
 * id, one ScreenCaptureParameters instance, a camera-test callback, and a keep-recording switch
 * whose setter drives AgoraRteDeviceHelper.
 */
package io.agora.agoracore.rte2.internal.client

import io.agora.agoracore.rte2.internal.bean.AgoraRtcCameraCaptureParams
import io.agora.agoracore.rte2.internal.bean.AgoraRtcDeviceInfo
import io.agora.agoracore.rte2.internal.bean.AgoraRtcScreenCaptureParams
import io.agora.agoracore.rte2.internal.helper.AgoraRteDeviceHelper
import io.agora.agoracore.rte2.pub.bean.AgoraRtcCameraPosition
import io.agora.agoracore.rte2.pub.bean.AgoraRteMediaSourceState
import io.agora.agoracore.rte2.pub.bean.AgoraRteScreenCaptureType
import io.agora.core.common.obs.AbsAgoraObserver
import io.agora.rtc2.RtcEngineEx
import io.agora.rtc2.ScreenCaptureParameters

/**
 * [openCamera]、[openMicrophone]、[startScreenCapture]、[startLoopbackRecording]，操作摄像头、麦克风、屏幕共享、扬声器内录
 */
abstract class AgoraRtcSourceManager(var rtcEngineEx: RtcEngineEx) :
    AbsAgoraObserver<AgoraRtcSourceManagerObserver>() {

    /**
     * 屏幕共享状态 <设备id，设备状态>
     */
    val screenStreamState = mutableMapOf<String, AgoraRteMediaSourceState>()

    /**
     * Defaults to a no-op lambda, so it can be called without a null check until a caller assigns
     * its own handler.
     */
    var onTestCameraListener: (String, Boolean) -> Unit = { _, _ ->

    }

    /**
     * 麦克风录音
     */
    var microphoneKeepRecording: Boolean = false
        set(value) {
            // Setting true calls openLocalAudio on every assignment, even if the value was already
            // true.
            if (value) {
                AgoraRteDeviceHelper.openLocalAudio(this)
            } else {
                // Setting false closes local audio only when the helper reports the microphone
                // state as CLOSE and recording is still active. A microphone that is open stays
                // open.
                if (AgoraRteDeviceHelper.micState == AgoraRteMediaSourceState.CLOSE && microphoneIsRecording) {
                    AgoraRteDeviceHelper.closeLocalAudio(this)
                }
            }
            // The backing field is written after the helper call, so during openLocalAudio or
            // closeLocalAudio this property still reads its previous value.
            field = value
        }

    /**
     * 麦克风是否在录音
     */
    private val microphoneIsRecording: Boolean
        get() {
            // Read from the helper on every access rather than cached, so it reflects the helper's
            // current value.
            return AgoraRteDeviceHelper.microphoneIsRecording
        }

    /**
     * 屏幕共享通道参数
     */
    val screenCaptureParameters = ScreenCaptureParameters()

    /**
     * 设置主摄像头采集参数
     */
    abstract fun setCameraCaptureParams(
        deviceId: String,
        params: AgoraRtcCameraCaptureParams
    ): Int

    /**
     * 获取当前摄像头采集参数
     */
    abstract fun getCameraCaptureParams(deviceId: String): AgoraRtcCameraCaptureParams

    /**
     * 获取当前屏幕共享采集参数
     */
    abstract fun getScreenCaptureParams(deviceId: String): AgoraRtcScreenCaptureParams

    /**
     * 获取屏幕信息
     */
    abstract fun getScreenInfo(): AgoraRtcDeviceInfo

    /**
     * 获取扬声器信息
     */
    abstract fun getLoopbackInfo(): AgoraRtcDeviceInfo

    /**
     * 获取摄像头列表
     */
    abstract fun getCameraList(): List<AgoraRtcDeviceInfo>

    /**
     * 获取麦克风列表
     */
    abstract fun getMicList(): List<AgoraRtcDeviceInfo>

    /**
     * 获取当前摄像头方向
     */
    abstract fun getCameraPosition(): AgoraRtcCameraPosition

    /**
     * 获取相机状态
     */
    abstract fun getCameraState(deviceId: String): AgoraRteMediaSourceState?

    /**
     * 获取麦克风状态
     */
    abstract fun getMicrophoneState(deviceId: String): AgoraRteMediaSourceState?

    /**
     * 获取屏幕截取状态
     */
    abstract fun getScreenCaptureState(
        deviceId: String,
        type: AgoraRteScreenCaptureType
    ): AgoraRteMediaSourceState

    /**
     * 打开主摄像头
     */
    abstract fun openCamera(deviceId: String): Int

    /**
     * 关闭主摄像头
     */
    abstract fun closeCamera(deviceId: String): Int

    /**
     * 切换主摄像头
     */
    abstract fun switchCamera(): Int

    /**
     * 开启本地视频预览。
     */
    abstract fun startCameraTest(deviceId: String): Int

    /**
     * 停止本地视频预览。
     */
    abstract fun stopCameraTest(deviceId: String): Int

    /**
     * 打开麦克风
     */
    abstract fun openMicrophone(deviceId: String): Int

    /**
     * 关闭麦克风
     */
    abstract fun closeMicrophone(deviceId: String): Int

    /**
     * 切换扬声器
     */
    abstract fun switchAudioToSpeaker(enable: Boolean): Int

    /**
     * 开启屏幕共享
     */
    abstract fun startScreenCapture(
        sourceId: String,
        params: AgoraRtcScreenCaptureParams
    ): Int

    /**
     * Overload without capture parameters; the subclass decides which parameters to use.
     */
    abstract fun startScreenCapture(
        sourceId: String
    ): Int

    /**
     * 关闭屏幕共享
     */
    abstract fun stopScreenCapture(sourceId: String): Int

    /**
     * 开启内录扬声器
     */
    abstract fun startLoopbackRecording(deviceId: String):Int

    /**
     * 扬声器是否正常在录制
     */
    abstract fun getLoopbackRecordingState(deviceId: String):AgoraRteMediaSourceState

    /**
     * 关闭扬声器采集
     */
    abstract fun stopLoopbackRecording(deviceId: String):Int
}
