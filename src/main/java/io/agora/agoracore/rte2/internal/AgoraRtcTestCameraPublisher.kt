/*
 * Pauses and later restores camera video publishing for a scene's main local stream around a
 * camera test. updateLocalStreamPublishByTestCamera remembers the camera track's state. If the
 * stream carries camera video while that track is CLOSE, it unpublishes camera video through the
 * scene's rtcChannelClient. resetLocalStreamPublishByTestCamera republishes camera video at the
 * LOW layer when the stream's videoState is Open. It then starts or stops the camera track so the
 * track returns to the remembered state. The two calls are meant to run as a pair, update first,
 * because cameraState stays null until update has run for a main stream.
 */
package io.agora.agoracore.rte2.internal

import io.agora.agoracore.rte2.pub.AgoraRteSceneImpl
import io.agora.agoracore.rte2.pub.bean.AgoraMediaState
import io.agora.agoracore.rte2.pub.bean.AgoraRteMediaSourceState
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamLayer
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoSourceType
import io.agora.agoracore.rte2.utils.LogX

class AgoraRtcTestCameraPublisher(var scene: AgoraRteSceneImpl) {
    private val TAG = "AgoraRtcTestCameraPublisher"
    /**
     * Written only by update and read by reset; it is never cleared, so reset compares against the
     * last recorded value.
     */
    private var cameraState: AgoraRteMediaSourceState? = null
    fun updateLocalStreamPublishByTestCamera(streamInfo: AgoraRteStreamInfo) {
        // Non-main streams are ignored entirely, and cameraState is not recorded for them.
        if (streamInfo.isMainStream()) {
            val hasVideoStream: Boolean = streamInfo.hasCameraVideoStream()
            cameraState = scene.rteEngine.getMediaControl().getCameraVideoTrack().state
            LogX.i(TAG, "hasVideoStream:" + hasVideoStream + ",cameraState=" + cameraState)
            if (hasVideoStream && cameraState == AgoraRteMediaSourceState.CLOSE) {
                LogX.i(TAG, "startCameraTest for unpublishLocalVideoStream")
                val rtcChannelClient = scene.rtcChannelClient
                // With no channel client, nothing is unpublished, but the camera state has already
                // been recorded.
                if (rtcChannelClient != null) {
                    rtcChannelClient.unpublishLocalVideoStream(
                        streamInfo.streamId,
                        AgoraRteVideoSourceType.CAMERA
                    )
                }
            }
        }
    }

    fun resetLocalStreamPublishByTestCamera(streamInfo: AgoraRteStreamInfo) {
        if (streamInfo.isMainStream()) {
            if (streamInfo.videoState == AgoraMediaState.Open) {
                LogX.i(TAG, "stopCameraTest reset publishLocalVideoStream")
                scene.rtcChannelClient?.publishLocalVideoStream(
                    null,
                    streamInfo.streamId,
                    streamInfo.videoSourceId ?: "",
                    AgoraRteVideoSourceType.CAMERA,
                    AgoraRteStreamLayer.LOW.layer
                )
            }
        }
        // This runs for every stream, main or not. Example: the track was OPEN at update and is
        // CLOSE now, so start() is called. If cameraState is still null, neither branch matches
        // and the track is left alone.
        val currentCameraState = scene.rteEngine.getMediaControl().getCameraVideoTrack().state
        if (currentCameraState != cameraState) {
            LogX.i(TAG, "stopCameraTest reset camera state")
            if (cameraState == AgoraRteMediaSourceState.OPEN) {
                scene.rteEngine.getMediaControl().getCameraVideoTrack().start()
            } else if (cameraState == AgoraRteMediaSourceState.CLOSE) {
                scene.rteEngine.getMediaControl().getCameraVideoTrack().stop()
            }
        }
    }
}
