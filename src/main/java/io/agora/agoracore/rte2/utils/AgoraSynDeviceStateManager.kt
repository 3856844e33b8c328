/*
 * Keeps the server's record of the local user's audio and video source states in line with the
 * local devices by sending one device-state sync request per affected stream. Three entry points
 * pick the local user's main or screen-share streams, or a remote view of a local stream. They
 * compare recorded states with the live camera and microphone tracks or with values the caller
 * passes in, and call synDeviceStateToServer only when something differs. Every request stays in
 * callMap from dispatch until its success or error callback removes it, so cancelHttpCall can
 * cancel whatever is still pending.
 */
package io.agora.agoracore.rte2.utils

import retrofit2.Call
import io.agora.agoracore.rte2.code.ErrorCodeModule
import io.agora.agoracore.rte2.http.AgoraMediaService
import io.agora.agoracore.rte2.http.AgoraRteRequestManager
import io.agora.agoracore.rte2.http.bean.AgoraStreamDeviceStateSyncReq
import io.agora.agoracore.rte2.pub.AgoraRteSceneImpl
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamInfo
import io.agora.core.common.http.app.HttpCallback
import io.agora.core.common.http.bean.HttpBaseRes

/**
 * AgoraSynDeviceStateManager
 *
 * @constructor Create empty Agora syn device state manager
 */
class AgoraSynDeviceStateManager {
    private val TAG = "AgoraSynDeviceStateManager"
    // 跟踪进行中的HTTP调用
    private val callMap = mutableMapOf<String, Call<*>>()

    fun checkSynDeviceState(
        scene: AgoraRteSceneImpl
    ) {
        // Nothing happens when there is no local user or the local user has no entry in the
        // scene's stream map.
        scene.getLocalUser()?.getLocalUserId()?.let { userUuid ->

            val localStreams = scene.getStreams()[userUuid]
            localStreams?.filter {
                it.isMainStream()
            }.apply {
                this?.forEach { localStream ->
                    // A body of its own for each main stream.
                    val body = AgoraStreamDeviceStateSyncReq()
                    val cameraState = scene.rteEngine.getMediaControl().getCameraVideoTrack().state
                    val micState = scene.rteEngine.getMediaControl().getMicrophoneAudioTrack().state
                    // Video and audio are checked on their own, so one request can carry both; the
                    // value written is the live track's state.
                    var isNeedUpdate = false
                    if (localStream.videoSourceState.value != cameraState.value) {
                        body.videoSourceState = cameraState.value
                        isNeedUpdate = true
                    }
                    if (localStream.audioSourceState.value != micState.value) {
                        body.audioSourceState = micState.value
                        isNeedUpdate = true
                    }
                    LogX.i(TAG, "checkSynDeviceState：$isNeedUpdate")
                    if (isNeedUpdate) {
                        // A missing user or token gives an empty token string and the request is
                        // still sent.
                        val token = scene.getLocalUser()?.userInfo?.userToken ?: ""
                        synDeviceStateToServer(token, scene.config.sceneId, userUuid, localStream.streamId, body)
                    }
                }
            }
        }
    }

    fun synDeviceState(
        scene: AgoraRteSceneImpl,
        audioSourceState: Int? = null,
        videoSourceState: Int? = null,
    ) {
        LogX.i(TAG, "synDeviceState audioSourceState=${audioSourceState} videoSourceState=${videoSourceState}")
        // Both arguments go into the body as given, so a null one is passed through as null.
        val body = AgoraStreamDeviceStateSyncReq().apply {
            this.audioSourceState = audioSourceState
            this.videoSourceState = videoSourceState
        }

        scene.getLocalUser()?.getLocalUserId()?.let { userUuid ->

            val localStreams = scene.getStreams()[userUuid]
            localStreams?.filter {
                it.isMainStream()
            }.apply {
                // A request is sent when any non-null argument differs from the stream's current
                // value: with video=1 and a stream whose video value is 0 this is true, and with
                // both arguments null nothing is sent.
                this?.forEach { localStream ->
                    val isNeedUpdate = if (audioSourceState == null && videoSourceState == null) {
                        false
                    } else if (videoSourceState != null && localStream.videoSourceState.value != videoSourceState) {
                        true
                    } else if (audioSourceState != null && localStream.audioSourceState.value != audioSourceState) {
                        true
                    } else {
                        false
                    }
                    LogX.i(TAG, "synDeviceState：$isNeedUpdate videoSourceType=${localStream.videoSourceType}")
                    if (isNeedUpdate) {
                        val token = scene.getLocalUser()?.userInfo?.userToken ?: ""
                        synDeviceStateToServer(token, scene.config.sceneId, userUuid, localStream.streamId, body)
                    }
                }
            }
        }
    }

    fun synShareDeviceState(
        scene: AgoraRteSceneImpl,
        audioSourceState: Int? = null,
        videoSourceState: Int? = null,
    ) {
        LogX.i(TAG, "synShareDeviceState audioSourceState=${audioSourceState} videoSourceState=${videoSourceState}")
        val body = AgoraStreamDeviceStateSyncReq().apply {
            this.audioSourceState = audioSourceState
            this.videoSourceState = videoSourceState
        }

        scene.getLocalUser()?.getLocalUserId()?.let { userUuid ->

            val localStreams = scene.getStreams()[userUuid]
            localStreams?.filter {
                // Same comparison as synDeviceState, but applied to the local user's screen-share
                // streams instead of the main ones.
                it.isScreenStream()
            }.apply {
                this?.forEach { localStream ->
                    val isNeedUpdate = if (audioSourceState == null && videoSourceState == null) {
                        false
                    } else if (videoSourceState != null && localStream.videoSourceState.value != videoSourceState) {
                        true
                    } else if (audioSourceState != null && localStream.audioSourceState.value != audioSourceState) {
                        true
                    } else {
                        false
                    }
                    LogX.i(TAG, "synShareDeviceState：$isNeedUpdate videoSourceType=${localStream.videoSourceType}")
                    if (isNeedUpdate) {
                        val token = scene.getLocalUser()?.userInfo?.userToken ?: ""
                        synDeviceStateToServer(token, scene.config.sceneId, userUuid, localStream.streamId, body)
                    }
                }
            }
        }
    }

    fun synDeviceState(
        scene: AgoraRteSceneImpl,
        localStream: AgoraRteStreamInfo?,
        remoteStream: AgoraRteStreamInfo
    ) {

        // Runs only when the remote view is of the same stream as the given local stream;
        // otherwise the call does nothing.
        if (remoteStream.streamId == localStream?.streamId) {
            // 同步到主动拉流端
            val body = AgoraStreamDeviceStateSyncReq()
            var isSame = true
            val cameraState = scene.rteEngine.getMediaControl().getCameraVideoTrack().state
            val micState = scene.rteEngine.getMediaControl().getMicrophoneAudioTrack().state
            // Unlike checkSynDeviceState, both checks run on their own, so one request can carry
            // the live camera and microphone states together.
            if (remoteStream.videoSourceState != cameraState) {
                body.videoSourceState = cameraState.value
                isSame = false
            }
            if (remoteStream.audioSourceState != micState) {
                body.audioSourceState = micState.value
                isSame = false
            }
            // States are read again only for the log line.
            val cameraState2 = scene.rteEngine.getMediaControl().getCameraVideoTrack().state
            val micState2 = scene.rteEngine.getMediaControl().getMicrophoneAudioTrack().state
            LogX.i(TAG, "synDeviceState:${!isSame}，camera state=$cameraState2，mic state=$micState2")
            if (!isSame) {
                val token = scene.getLocalUser()?.userInfo?.userToken ?: ""
                // The request is filed under the local stream's owner id and stream id, with the
                // live track states in the body.
                synDeviceStateToServer(token, scene.config.sceneId, localStream!!.owner.userId, localStream.streamId, body)
            }
        }

    }

    fun synDeviceStateToServer(
        token: String,
        roomUuid: String,
        userUuid: String,
        streamUuid: String,
        body: AgoraStreamDeviceStateSyncReq
    ) {
        LogX.i(TAG, "synDeviceState >>> streamUuid=${streamUuid} body=${body}")

        // Every call site in this class passes the scene's sceneId as the room id, and reading
        // appId throws if it has not been set yet.
        val call = AgoraRteRequestManager.getService(AgoraMediaService::class.java).syncDeviceState(
            token,
            AgoraRteUtils.appId,
            roomUuid,
            userUuid,
            streamUuid,
            body
        )
        // The call's toString is the map key; a request is tracked only while in flight, and both
        // callbacks drop it, so the map holds just unfinished calls.
        val callId = call.toString()
        callMap[callId] = call
        AgoraRteRequestManager.exc(call, ErrorCodeModule.Rte_Scene, object :
            HttpCallback<HttpBaseRes<Any>>() {
            override fun onSuccess(result: HttpBaseRes<Any>?) {
                callMap.remove(callId)
            }

            // Failures are only logged and dropped from tracking; no retry is made here.
            override fun onError(httpCode: Int, code: Int, message: String?) {
                LogX.i("synDeviceState error $httpCode $code $message")
                callMap.remove(callId)
            }
        })
    }

    /**
     * 取消所有HTTP请求
     */
    fun cancelHttpCall() {
        // Cancels every tracked in-flight call and empties the map; calls that already finished
        // were removed by their callbacks.
        callMap.forEach {
            it.value.cancel()
        }
        callMap.clear()
    }
}
