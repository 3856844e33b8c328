/*
 * Adapts an RtcEngineEx to the AgoraRtcSourceManager contract for camera, microphone, screen
 * share, loopback audio and speaker routing. Camera and microphone open/close go through
 * AgoraRteDeviceHelper, while camera tests, camera switching and screen capture call the engine
 * directly. Capture parameters are kept per device in two maps that fall back to the constructor
 * values. openCamera and the one-argument startScreenCapture read these maps. Screen sharing
 * switches the engine to the game-streaming audio scenario and stopScreenCapture restores
 * audioScenario, so the two calls are meant to be paired. Loopback state is one field shared by
 * the screen-capture and loopback methods, and every change to it is reported to observers.
 */
package io.agora.agoracore.rte2.internal.client

import io.agora.agoracore.rte2.internal.bean.AgoraRtcCameraCaptureParams
import io.agora.agoracore.rte2.internal.bean.AgoraRtcDeviceInfo
import io.agora.agoracore.rte2.internal.bean.AgoraRtcScreenCaptureParams
import io.agora.agoracore.rte2.internal.helper.AgoraRteDeviceHelper
import io.agora.agoracore.rte2.pub.bean.AgoraRtcCameraPosition
import io.agora.agoracore.rte2.pub.bean.AgoraRteMediaSourceState
import io.agora.agoracore.rte2.pub.bean.AgoraRteScreenCaptureType
import io.agora.agoracore.rte2.utils.AgoraRteUtils
import io.agora.agoracore.rte2.utils.LogX
import io.agora.rtc2.Constants
import io.agora.rtc2.RtcEngineEx
import io.agora.rtc2.ScreenCaptureParameters
import io.agora.rtc2.video.CameraCapturerConfiguration

/**
 * cameraCaptureParams and screenCaptureParams act as the fallback values for any device or source
 * that has no stored entry of its own.
 */
class AgoraRtcSourceManagerImpl(
    rtcEngineEx: RtcEngineEx,
    private val cameraCaptureParams: AgoraRtcCameraCaptureParams,
    private val screenCaptureParams: AgoraRtcScreenCaptureParams,
    // restored on stopScreenCapture
    private val audioScenario: Int = 5
) : AgoraRtcSourceManager(rtcEngineEx) {
    private val TAG = "AgoraRtcSourceManager"
    /**
     * Tracked locally, starting at FRONT, and changed only by a successful switchCamera;
     * startCameraTest reads it to pick the lens direction.
     */
    private var cameraPosition: AgoraRtcCameraPosition = AgoraRtcCameraPosition.FRONT
    /**
     * A single value for all devices, so getLoopbackRecordingState returns the same state whatever
     * deviceId it is given.
     */
    private var screenShareHasAudio: AgoraRteMediaSourceState = AgoraRteMediaSourceState.CLOSE
    private var defaultCameraCaptureParams = cameraCaptureParams
    private var defaultScreenCaptureParams = screenCaptureParams
    /**
     * Keyed by deviceId and filled by setCameraCaptureParams; no code here removes entries, so a
     * stored value is reused by every later openCamera for that device.
     */
    private var cameraCaptureParamsMapping = mutableMapOf<String, AgoraRtcCameraCaptureParams>()
    /**
     * Filled by the two-argument startScreenCapture, so a later one-argument call for the same
     * sourceId reuses the last params given.
     */
    private var screenCaptureParamsMapping = mutableMapOf<String, AgoraRtcScreenCaptureParams>()

    override fun openCamera(deviceId: String): Int {
        if (AgoraRteUtils.isDebugMode()) {
            LogX.iAPICallMessage(TAG, "deviceId:$deviceId")
        }
        // Uses the device's stored params if present, otherwise the constructor defaults.
        val code = AgoraRteDeviceHelper.openCamera(this, deviceId, getCameraCaptureParams(deviceId))
        LogX.iAPICallMessage(TAG, "openCamera deviceId:$deviceId code:$code")
        return code
    }

    override fun closeCamera(deviceId: String): Int {
        if (AgoraRteUtils.isDebugMode()) {
            LogX.iAPICallMessage(TAG, "deviceId:$deviceId")
        }
        val code = AgoraRteDeviceHelper.closeCamera(this, deviceId)
        LogX.iAPICallMessage(TAG, "closeCamera deviceId:$deviceId code:$code")
        return code
    }

    override fun switchCamera(): Int {
        if (AgoraRteUtils.isDebugMode()) {
            LogX.iAPICallMessage(TAG, "switchCamera , last cameraPosition = $cameraPosition")
        }
        val result = rtcEngineEx.switchCamera()
        LogX.iAPICallMessage(TAG,"switchCamera , last cameraPosition = $cameraPosition result:$result")
        // The position flips only when the engine reports 0. For example, FRONT with result 0
        // becomes BACK, while any nonzero result leaves FRONT unchanged.
        if (result == 0) {
            cameraPosition = if (cameraPosition == AgoraRtcCameraPosition.BACK) {
                AgoraRtcCameraPosition.FRONT
            } else {
                AgoraRtcCameraPosition.BACK
            }
        }
        return result
    }

    override fun startCameraTest(deviceId: String): Int {
        if (AgoraRteUtils.isDebugMode()) {
            LogX.iAPICallMessage(TAG, "deviceId:$deviceId")
        }
        // The test listener is told before capture starts, and stopCameraTest likewise notifies it
        // before stopping.
        onTestCameraListener(deviceId, true)
        // The direction comes from cameraPosition, not from deviceId, and this configuration
        // carries no resolution or frame rate.
        val captureOrientation = getCameraCaptureConfiguration()
        rtcEngineEx.startPreview()
        val code = rtcEngineEx.startCameraCapture(Constants.VideoSourceType.VIDEO_SOURCE_CAMERA_PRIMARY, captureOrientation)
        LogX.iAPICallMessage(TAG, "startCameraTest deviceId:$deviceId code:$code")
        return code
    }

    override fun stopCameraTest(deviceId: String): Int {
        if (AgoraRteUtils.isDebugMode()) {
            LogX.iAPICallMessage(TAG, "deviceId:$deviceId")
        }
        onTestCameraListener(deviceId, false)
        // Stops only the primary camera source; the preview started in startCameraTest is not
        // stopped here.
        val code = rtcEngineEx.stopCameraCapture(Constants.VideoSourceType.VIDEO_SOURCE_CAMERA_PRIMARY)
        LogX.iAPICallMessage(TAG, "stopCameraTest deviceId:$deviceId code:$code")
        return code
    }

    override fun openMicrophone(deviceId: String): Int {
        if (AgoraRteUtils.isDebugMode()) {
            LogX.iAPICallMessage(TAG, "deviceId=$deviceId")
        }
        val code = AgoraRteDeviceHelper.openMic(this, deviceId)
        LogX.iAPICallMessage(TAG, "openMicrophone deviceId:$deviceId code:$code")
        return code
    }

    override fun closeMicrophone(deviceId: String): Int {
        if (AgoraRteUtils.isDebugMode()) {
            LogX.iAPICallMessage(TAG, "deviceId:$deviceId")
        }
        // microphoneKeepRecording comes from the base class and is passed through to the helper
        // unchanged.
        val code = AgoraRteDeviceHelper.closeMic(this, deviceId,microphoneKeepRecording)
        LogX.iAPICallMessage(TAG, "closeMicrophone deviceId:$deviceId code:$code")
        return code
    }


    override fun startScreenCapture(sourceId: String): Int {
        return startScreenCapture(sourceId, getScreenCaptureParams(sourceId))
    }

    override fun startScreenCapture(sourceId: String, params: AgoraRtcScreenCaptureParams): Int {
        // The params are stored before the engine call, so they are kept even if the start fails.
        screenCaptureParamsMapping[sourceId] = params
        rtcEngineEx.setAudioScenario(Constants.AUDIO_SCENARIO_GAME_STREAMING)
        LogX.iAPICallMessage(TAG, "startScreenCapture setAudioScenario：AUDIO_SCENARIO_GAME_STREAMING")
        screenShareHasAudio = if (params.hasAudio) AgoraRteMediaSourceState.OPEN else AgoraRteMediaSourceState.CLOSE
        // screenCaptureParameters is the inherited shared object, mutated in place. Every field
        // this method sets is overwritten on each call, so no value from an earlier share carries
        // over.
        screenCaptureParameters.videoCaptureParameters.width = params.dimensions.width
        screenCaptureParameters.videoCaptureParameters.height = params.dimensions.height
        screenCaptureParameters.videoCaptureParameters.bitrate = params.bitrate
        screenCaptureParameters.videoCaptureParameters.framerate = params.frameRate
        screenCaptureParameters.captureAudio = params.hasAudio
        // Video is always captured; only audio depends on params.hasAudio.
        screenCaptureParameters.captureVideo = true
        if (AgoraRteUtils.isDebugMode()) {
            LogX.iAPICallMessage(TAG, "start screen capture, param:$params")
        }
        val code = rtcEngineEx.startScreenCapture(screenCaptureParameters)
        LogX.iAPICallMessage(TAG, "start screen capture, param:$params code:$code")
        // Observers are told the audio state whatever code the engine returned.
        forEachObserver {
            it.onLoopbackRecordingStateUpdated(
                sourceId,
                if (params.hasAudio) AgoraRteMediaSourceState.OPEN else AgoraRteMediaSourceState.CLOSE
            )
        }
        return code
    }

    override fun stopScreenCapture(sourceId: String): Int {
        // The scenario is restored before the capture stops, and the loopback state below is reset
        // to CLOSE regardless of the stop result.
        rtcEngineEx.setAudioScenario(audioScenario)
        LogX.iAPICallMessage(TAG, "stopScreenCapture setAudioScenario：$audioScenario")
        if (AgoraRteUtils.isDebugMode()) {
            LogX.iAPICallMessage(TAG, "stop screen capture, sourceId:$sourceId")
        }
        val code = rtcEngineEx.stopScreenCapture()
        LogX.iAPICallMessage(TAG, "stop screen capture, sourceId:$sourceId code:$code")
        screenShareHasAudio = AgoraRteMediaSourceState.CLOSE
        forEachObserver { it.onLoopbackRecordingStateUpdated(sourceId, AgoraRteMediaSourceState.CLOSE) }
        return code
    }

    override fun startLoopbackRecording(deviceId: String): Int {
        screenShareHasAudio = AgoraRteMediaSourceState.OPEN
        // This local object shadows the shared screenCaptureParameters. Only captureAudio is set;
        // every other field keeps the default from the ScreenCaptureParameters constructor.
        val screenCaptureParameters = ScreenCaptureParameters()
        screenCaptureParameters.captureAudio = true
        // updateScreenCaptureParameters changes an already running screen capture rather than
        // starting a new one, while the state and observers are updated whatever the result.
        val code = rtcEngineEx.updateScreenCaptureParameters(screenCaptureParameters)
        LogX.iAPICallMessage(TAG, "start screenShare audio code:$code")
        forEachObserver { it.onLoopbackRecordingStateUpdated(deviceId, AgoraRteMediaSourceState.OPEN) }
        return code
    }

    override fun stopLoopbackRecording(deviceId: String): Int {
        screenShareHasAudio = AgoraRteMediaSourceState.CLOSE
        val screenCaptureParameters = ScreenCaptureParameters()
        screenCaptureParameters.captureAudio = false
        val code = rtcEngineEx.updateScreenCaptureParameters(screenCaptureParameters)
        LogX.iAPICallMessage(TAG, "stop screenShare audio code:$code")
        forEachObserver { it.onLoopbackRecordingStateUpdated(deviceId, AgoraRteMediaSourceState.CLOSE) }
        return code
    }

    override fun getLoopbackRecordingState(deviceId: String): AgoraRteMediaSourceState {
        return screenShareHasAudio
    }

    override fun setCameraCaptureParams(
        deviceId: String,
        params: AgoraRtcCameraCaptureParams
    ): Int {
        // The params are stored per device, but the engine configuration applied next is
        // engine-wide, so it affects whichever camera is capturing.
        cameraCaptureParamsMapping[deviceId] = params
        val captureFormat = CameraCapturerConfiguration.CaptureFormat()
        captureFormat.height = params.dimensions.height
        captureFormat.width = params.dimensions.width
        captureFormat.fps = params.frameRate
        // Only the capture format is set here; the lens direction is chosen separately in
        // getCameraCaptureConfiguration.
        val res = rtcEngineEx.setCameraCapturerConfiguration(CameraCapturerConfiguration(captureFormat))
        LogX.iAPICallMessage(TAG, "setCameraCaptureParams deviceId:$deviceId params:$params res:$res")
        return res
    }

    override fun getCameraCaptureParams(
        deviceId: String
    ): AgoraRtcCameraCaptureParams {
        // For example, after setCameraCaptureParams for one device, that device gets its stored
        // params while any other id gets defaultCameraCaptureParams.
        return cameraCaptureParamsMapping[deviceId] ?: defaultCameraCaptureParams
    }

    override fun getScreenCaptureParams(
        deviceId: String
    ): AgoraRtcScreenCaptureParams {
        return screenCaptureParamsMapping[deviceId] ?: defaultScreenCaptureParams
    }

    override fun switchAudioToSpeaker(enable: Boolean): Int {
        if (AgoraRteUtils.isDebugMode()) {
            LogX.iAPICallMessage(TAG, "enable = $enable")
        }
        val code = rtcEngineEx.setEnableSpeakerphone(enable)
        LogX.iAPICallMessage(TAG, "enable = $enable code:$code")
        return code
    }

    override fun getCameraList(): List<AgoraRtcDeviceInfo> {
        return AgoraRteDeviceHelper.getCameraList()
    }

    override fun getMicList(): List<AgoraRtcDeviceInfo> {
        return AgoraRteDeviceHelper.getMicList()
    }

    override fun getScreenInfo(): AgoraRtcDeviceInfo {
        return AgoraRtcDeviceInfo(
            AgoraRteDeviceHelper.SYSTEM_ID_SCREEN_SHARE,
            AgoraRteDeviceHelper.SYSTEM_SCREEN_SHARE_NAME
        )
    }

    override fun getLoopbackInfo(): AgoraRtcDeviceInfo {
        return AgoraRtcDeviceInfo(
            AgoraRteDeviceHelper.SYSTEM_ID_LOOPBACK,
            AgoraRteDeviceHelper.SYSTEM_LOOPBACK_NAME
        )
    }

    override fun getScreenCaptureState(
        deviceId: String,
        type: AgoraRteScreenCaptureType
    ): AgoraRteMediaSourceState {
        // screenStreamState comes from the base class. The type argument is not used, and an
        // unknown deviceId reads as CLOSE.
        return screenStreamState[deviceId] ?: AgoraRteMediaSourceState.CLOSE
    }

    private fun getCameraCaptureConfiguration(): CameraCapturerConfiguration {
        // Any position other than BACK maps to the front camera.
        return if (getCameraPosition() == AgoraRtcCameraPosition.BACK) CameraCapturerConfiguration(
            CameraCapturerConfiguration.CAMERA_DIRECTION.CAMERA_REAR
        ) else CameraCapturerConfiguration(CameraCapturerConfiguration.CAMERA_DIRECTION.CAMERA_FRONT)
    }

    override fun getCameraState(deviceId: String): AgoraRteMediaSourceState? {
        // The helper keeps one camera state, so deviceId does not affect the result;
        // getMicrophoneState below works the same way for the microphone.
        return AgoraRteDeviceHelper.cameraState
    }

    override fun getMicrophoneState(deviceId: String): AgoraRteMediaSourceState? {
        return AgoraRteDeviceHelper.micState
    }

    override fun getCameraPosition(): AgoraRtcCameraPosition {
        // This logs on every call, including the internal call from startCameraTest.
        LogX.iAPICallMessage(TAG, "cameraPosition = $cameraPosition")
        return cameraPosition
    }

}
