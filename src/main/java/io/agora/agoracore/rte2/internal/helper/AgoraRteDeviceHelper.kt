/*
 * Drives the primary camera and the local microphone through the RTC engine, keeps their current
 * states, and reports every state change to the client's observers. openMic and closeMic sit on
 * top of openLocalAudio and closeLocalAudio, which switch local audio capture and a recording
 * device test on or off. The shared microphoneIsRecording flag lets repeated opens skip the
 * engine. initDeviceDefaultState resets everything to closed and is meant to run before the other
 * calls. The device lists always return one fixed entry each.
 */
package io.agora.agoracore.rte2.internal.helper

import io.agora.agoracore.rte2.internal.bean.AgoraRtcCameraCaptureParams
import io.agora.agoracore.rte2.internal.bean.AgoraRtcDeviceInfo
import io.agora.agoracore.rte2.internal.client.AgoraRtcSourceManager
import io.agora.agoracore.rte2.pub.bean.AgoraRtcCameraPosition
import io.agora.agoracore.rte2.pub.bean.AgoraRteMediaSourceState
import io.agora.agoracore.rte2.utils.AgoraRteResult
import io.agora.agoracore.rte2.utils.LogX
import io.agora.core.common.error.AgoraRteError
import io.agora.rtc2.Constants
import io.agora.rtc2.RtcEngineEx
import io.agora.rtc2.video.CameraCapturerConfiguration

internal object AgoraRteDeviceHelper {
    private val tag = "AgoraRteDeviceHelper"


    /**
     * Null until initDeviceDefaultState or the first open or close call, and null again after
     * clear.
     */
    var cameraState: AgoraRteMediaSourceState? = null
        private set
    var micState: AgoraRteMediaSourceState? = null
        private set
    /**
     * Set only after the recording device test has been started, so closeLocalAudio calls
     * stopRecordingDeviceTest only when there is a test to stop.
     */
    private var isStartRecordingDeviceTest = false


    /**
     * Fixed identifiers and names that getMicList and getCameraList hand out; no real device
     * enumeration is done.
     */
    val SYSTEM_ID_CAMERA = "camera-1"

    val SYSTEM_ID_MIC = "mic-1"

    val SYSTEM_ID_SPEAKER = "speaker-1"
    val SYSTEM_ID_SCREEN_SHARE = "screen-1"
    val SYSTEM_ID_LOOPBACK = "loopback-1"


    val SYSTEM_CAMERA_NAME = "main-camera"

    val SYSTEM_MIC_NAME = "main-mic"


    val SYSTEM_SCREEN_SHARE_NAME = "main-screen"

    val SYSTEM_LOOPBACK_NAME = "main-loopback"

    /**
     * Microphone recording status
     */
    var microphoneIsRecording = false


    /**
     * Set the device default status to a closed state
     */
    fun initDeviceDefaultState(rtcEngineEx: RtcEngineEx) {
        // clear runs first so the test flag is reset. The engine return codes are ignored here,
        // and both states are forced to CLOSE.
        clear()
        rtcEngineEx.enableLocalAudio(false)
        rtcEngineEx.stopCameraCapture(Constants.VideoSourceType.VIDEO_SOURCE_CAMERA_PRIMARY)
        cameraState = AgoraRteMediaSourceState.CLOSE
        micState = AgoraRteMediaSourceState.CLOSE
        microphoneIsRecording = false
    }


    /**
     * Open camera
     */
    fun openCamera(
        client: AgoraRtcSourceManager,
        deviceId: String,
        cameraCaptureParams: AgoraRtcCameraCaptureParams
    ): Int {
        // The capture direction comes from the client's camera position, and the size and frame
        // rate come from params.
        val orientation: CameraCapturerConfiguration =
            getCameraCaptureConfiguration(client, cameraCaptureParams)
        val res: Int = client.rtcEngineEx
            .startCameraCapture(Constants.VideoSourceType.VIDEO_SOURCE_CAMERA_PRIMARY, orientation)
        LogX.i(tag, "openCamera startCameraCapture: $res")
        // handleResult returns null for success, and any error maps to ERROR. Observers are
        // notified in both cases, and the raw engine code is returned.
        val error: AgoraRteError? = AgoraRteResult.handleResult(res)
        cameraState = if (error == null)  AgoraRteMediaSourceState.OPEN else  AgoraRteMediaSourceState.ERROR
        client.forEachObserver { it.onCameraStateUpdated(deviceId, cameraState!!) }
        return res
    }

    /**
     * Close the camera
     */
    fun closeCamera(client: AgoraRtcSourceManager, deviceId: String): Int {
        val res: Int = client.rtcEngineEx
            .stopCameraCapture(Constants.VideoSourceType.VIDEO_SOURCE_CAMERA_PRIMARY)
        LogX.i(tag, "closeCamera stopCameraCapture: $res")
        val error: AgoraRteError? = AgoraRteResult.handleResult(res)
        cameraState = if (error == null)  AgoraRteMediaSourceState.CLOSE else  AgoraRteMediaSourceState.ERROR
        client.forEachObserver { it.onCameraStateUpdated(deviceId, cameraState!!) }
        return res
    }

    /**
     * Open local audio capture
     */
    fun openLocalAudio(client: AgoraRtcSourceManager): Int {
        // An open while audio is already recording is a no-op that returns 0 without calling the
        // engine.
        if (microphoneIsRecording) {
            return 0
        }
        val res1 = client.rtcEngineEx.enableLocalAudio(true)
        // The device test is started only when the mic is not already marked OPEN. Its flag
        // follows the test's own result (res2).
        if (AgoraRteMediaSourceState.OPEN !== micState) {
            val res2: Int = client.rtcEngineEx
                .startRecordingDeviceTest(AgoraRteResult.volumeIndication)
            val error = AgoraRteResult.handleResult(res2)
            if (error == null) {
                isStartRecordingDeviceTest = true
                LogX.i(tag, "openMic startRecordingDeviceTest: $res2")
            }
        }
        // -8 is also treated as the microphone being recorded
        if (AgoraRteResult.isSuccess(res1)
            || res1 == -8
        ) {
            // This flag is what openMic and closeMic later read to decide OPEN, CLOSE or ERROR.
            microphoneIsRecording = true
        }
        return res1
    }

    /**
     * Turn off local collection (stop collecting microphones)
     */
    fun closeLocalAudio(client: AgoraRtcSourceManager): Int {
        val res1 = client.rtcEngineEx.enableLocalAudio(false)
        // stopRecordingDeviceTest is skipped when no test was started, for example when audio was
        // only enabled.
        if (isStartRecordingDeviceTest) {
            val res2: Int = client.rtcEngineEx.stopRecordingDeviceTest()
            LogX.i(tag, "closeMic stopRecordingDeviceTest: $res2")
        }
        // On failure both flags stay set, so a later closeLocalAudio still tries to stop the test
        // again.
        if (AgoraRteResult.isSuccess(res1)) {
            isStartRecordingDeviceTest = false
            microphoneIsRecording = false
        }
        return res1
    }

    /**
     * Turn on the microphone
     */
    fun openMic(client: AgoraRtcSourceManager, deviceId: String): Int {
        var res = 0
        // If audio is already recording, the mic is marked OPEN and 0 is returned without touching
        // the engine.
        if (microphoneIsRecording) {
            micState =  AgoraRteMediaSourceState.OPEN
        } else {
            res = openLocalAudio(client)
            LogX.i(tag, "openMic enableLocalAudio: $res")
            // The state follows the flag, not the return code. If enableLocalAudio returns -8, the
            // flag becomes true and the state is OPEN, yet -8 is returned.
            micState = if (microphoneIsRecording) AgoraRteMediaSourceState.OPEN  else  AgoraRteMediaSourceState.ERROR
        }
        client.forEachObserver { it.onMicrophoneStateUpdated(deviceId, micState!!) }
        return res
    }

    /**
     * Turn off the microphone
     */
    fun closeMic(
        client: AgoraRtcSourceManager, deviceId: String,
        microphoneKeepRecording: Boolean
    ): Int {
        var res = 0

        //Keep collecting the microphone, just change the state
        if (microphoneKeepRecording) {
            micState = AgoraRteMediaSourceState.CLOSE
        } else {
            res = closeLocalAudio(client)
            LogX.i(tag, "closeMic startRecordingDeviceTest: $res")
            // closeLocalAudio clears microphoneIsRecording only on success, so a failed disable
            // leaves it true and the state becomes ERROR.
            micState = if (!microphoneIsRecording) AgoraRteMediaSourceState.CLOSE else AgoraRteMediaSourceState.ERROR
        }
        client.forEachObserver { it.onMicrophoneStateUpdated(deviceId, micState!!) }
        LogX.e("closeMic", "res>>>>>>>>>>>>>> $res || state=$micState")
        return res
    }


    /**
     * Camera capture parameters
     */
    private fun getCameraCaptureConfiguration(client: AgoraRtcSourceManager, params: AgoraRtcCameraCaptureParams): CameraCapturerConfiguration {
        val captureFormat: CameraCapturerConfiguration.CaptureFormat = CameraCapturerConfiguration.CaptureFormat(
            params.dimensions.width, params.dimensions.height, params.frameRate
        )
        // Only BACK selects the rear camera; any other position, including null, falls through to
        // the front camera.
        return if (client.getCameraPosition() === AgoraRtcCameraPosition.BACK) {
            CameraCapturerConfiguration(
                CameraCapturerConfiguration.CAMERA_DIRECTION.CAMERA_REAR,
                captureFormat
            )
        } else {
            CameraCapturerConfiguration(
                CameraCapturerConfiguration.CAMERA_DIRECTION.CAMERA_FRONT,
                captureFormat
            )
        }
    }


    /**
     * Always a one-element list built from SYSTEM_ID_MIC and SYSTEM_MIC_NAME.
     */
    fun getMicList(): List<AgoraRtcDeviceInfo> {
        val list: MutableList<AgoraRtcDeviceInfo> = ArrayList()
        list.add(AgoraRtcDeviceInfo(SYSTEM_ID_MIC, SYSTEM_MIC_NAME))
        return list
    }


    fun getCameraList(): List<AgoraRtcDeviceInfo> {
        val list: MutableList<AgoraRtcDeviceInfo> = ArrayList()
        list.add(AgoraRtcDeviceInfo(
            SYSTEM_ID_CAMERA,
            SYSTEM_CAMERA_NAME
        ))
        return list
    }


    /**
     * microphoneIsRecording is left untouched here; initDeviceDefaultState resets it separately
     * after calling this.
     */
    fun clear() {
        cameraState = null
        micState = null
        isStartRecordingDeviceTest = false
    }

}
