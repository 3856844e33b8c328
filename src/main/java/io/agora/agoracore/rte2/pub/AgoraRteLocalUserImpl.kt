/*
 * Turns local-user actions in a scene into HTTP requests: messages, scene and user property edits,
 * stream creation and removal, source binding and publish privileges. Each method builds a request
 * bean, gets a service from AgoraRteRequestManager and hands the call to exc, usually through an
 * adapter that passes result.data to an AgoraCallback or wraps failures in AgoraRteError. Every
 * request is addressed with the appId and sceneId captured at construction. A per-stream map of
 * local video and audio source ids is kept alongside. It is seeded by init, filled after a
 * successful bind, changed by the unbind methods and compared against server stream info in
 * checkLocalStreamBind.
 */
package io.agora.agoracore.rte2.pub

import androidx.collection.ArrayMap

import io.agora.agoracore.rte2.code.ErrorCode
import io.agora.agoracore.rte2.code.ErrorCodeManager
import io.agora.agoracore.rte2.code.ErrorCodeModule
import io.agora.agoracore.rte2.code.ErrorCodeService
import io.agora.agoracore.rte2.http.AgoraRteMessageService
import io.agora.agoracore.rte2.http.AgoraRteRequestManager
import io.agora.agoracore.rte2.http.AgoraRteSceneService
import io.agora.agoracore.rte2.http.AgoraRteStreamService
import io.agora.agoracore.rte2.http.AgoraRteUserService
import io.agora.agoracore.rte2.http.bean.AgoraAddStream
import io.agora.agoracore.rte2.http.bean.AgoraCustomChannelMessage
import io.agora.agoracore.rte2.http.bean.AgoraCustomMessagePayload
import io.agora.agoracore.rte2.http.bean.AgoraDeleteFlexPropertiesReq
import io.agora.agoracore.rte2.http.bean.AgoraDeleteStream
import io.agora.agoracore.rte2.http.bean.AgoraStreamOperator
import io.agora.agoracore.rte2.http.bean.AgoraUpdateFlexPropertiesReq
import io.agora.agoracore.rte2.http.bean.AgoraUpdateStreamOptionsReq
import io.agora.agoracore.rte2.http.bean.AgoraUpdateStreamState
import io.agora.agoracore.rte2.http.bean.AgoraUpsertRoomPropertyReq
import io.agora.agoracore.rte2.pub.api.AgoraRteLocalUser
import io.agora.agoracore.rte2.pub.api.AgoraRteScene
import io.agora.agoracore.rte2.pub.bean.AgoraRteLocalSourceId
import io.agora.agoracore.rte2.pub.bean.AgoraRteLocalStreamCreateConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRtePublishStreamInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteSceneConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamBindConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamPrivilegeOperation
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamPublishPrivilege
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamType
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamUnbindConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteUpdateStreamPrivilege
import io.agora.agoracore.rte2.pub.bean.AgoraRteUpdateStreamPrivilegeScope
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoEncoderConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoStreamType
import io.agora.agoracore.rte2.utils.AgoraRteUtils
import io.agora.agoracore.rte2.utils.LogX
import io.agora.core.common.error.AgoraRteError
import io.agora.core.common.http.app.HttpCallback
import io.agora.core.common.http.bean.HttpBaseRes
import io.agora.core.common.obs.AgoraCallback
import io.agora.core.common.utils.GsonUtil

class AgoraRteLocalUserImpl(userInfo: AgoraRteUserInfo, var scene: AgoraRteScene):
    AgoraRteLocalUser(userInfo) {

    /**
     * sceneInfo and sceneId are read from scene once, at construction; assigning a new scene later
     * leaves both, and so the sceneId used in every request, unchanged.
     */
    var sceneInfo: AgoraRteSceneConfig = scene.sceneConfig
    var appId: String = AgoraRteUtils.appId
    var sceneId: String = sceneInfo.sceneId
    val TAG = "AgoraRteLocalUserImpl"
    /**
     * Maps streamId to the local video and audio source ids this user last bound. A stream with no
     * entry counts as unbound, so checkLocalStreamBind and the unbind-by-config call do nothing
     * for it.
     */
    private val bindMapping = ArrayMap<String, AgoraRteLocalSourceId>()


    override fun init(
        sceneId: String,
        localUserId: String,
        localStreams: List<AgoraRteStreamInfo>?
    ) {
        // A null list leaves the map as it is. Existing entries are not cleared; a repeated
        // streamId overwrites the earlier entry.
        localStreams?.forEach {
            bindMapping[it.streamId] = AgoraRteLocalSourceId(it.videoSourceId, it.audioSourceId)
        }
    }

    override fun unbindLocalStream(stream: AgoraRteStreamInfo) {
        // Only forgets the local binding; no request is sent, so the server state is not changed.
        bindMapping.remove(stream.streamId)
    }

    override fun checkLocalStreamBind(stream: AgoraRteStreamInfo) {
        // Streams with no local entry are ignored, so only streams this user bound are ever
        // corrected.
        val localSourceId = bindMapping[stream.streamId] ?: return
        // If either source id reported for the stream differs from the cached one, the cached pair
        // is pushed back to the server. Example: cached (v1, a1) and reported (v2, a1) sends an
        // update with video v1 and audio a1.
        if (localSourceId.videoSourceId != stream.videoSourceId ||
            localSourceId.audioSourceId != stream.audioSourceId) {
            val streams = mutableListOf<AgoraAddStream>()
            streams.add(AgoraAddStream().apply {
                streamUuid = stream.streamId
                videoSourceUuid = localSourceId.videoSourceId
                audioSourceUuid = localSourceId.audioSourceId
            })
            val call = AgoraRteRequestManager.getService(AgoraRteStreamService::class.java)
                .updateStream(appId, sceneId, AgoraStreamOperator( streams))
            // The request is sent with no callback, so its outcome is not reported and the local
            // map is left as it is either way.
            AgoraRteRequestManager.exc(call, callback = null)
        }
    }

    override fun getLocalUserId(): String {
        return userInfo.userId
    }

    override fun sendSceneMessage(
        data: Map<String, Any>,
        guaranteedDelivery: Boolean,
        callback: HttpCallback<HttpBaseRes<Any>>?
    ) {
        LogX.iAPICallParameters(TAG, "data:$data guaranteedDelivery:$guaranteedDelivery")
        val info = AgoraCustomChannelMessage().apply {
            // guaranteedDelivery is passed to the server as the message's sync flag; the call also
            // carries the local user's userToken.
            sync = guaranteedDelivery
            payload = AgoraCustomMessagePayload(data)
        }
        val call = AgoraRteRequestManager.getService(AgoraRteMessageService::class.java)
            .sendCustomChannelMessage(appId, sceneId, info, userInfo.userToken)
        AgoraRteRequestManager.exc(call, ErrorCodeModule.Rte_LocalUser, callback)
    }

    override fun updateSceneProperties(
        properties: Map<String, Any>,
        cause: Map<String, Any>,
        callback: HttpCallback<HttpBaseRes<Any>>?
    ) {
        LogX.iAPICallParameters(TAG, "properties:$properties cause:$cause")
        val info = AgoraUpsertRoomPropertyReq(properties, cause)
        val call = AgoraRteRequestManager.getService(AgoraRteSceneService::class.java)
            .updateSceneProperties(appId, sceneId, info)
        // The raw HttpCallback is passed through unchanged, so the caller receives the whole
        // HttpBaseRes rather than just its data.
        AgoraRteRequestManager.exc(call, ErrorCodeModule.Rte_LocalUser, callback)
    }

    override fun deleteSceneProperties(
        keyPaths: List<String>,
        cause: Map<String, Any>,
        callback: HttpCallback<HttpBaseRes<Any>>?
    ) {
        LogX.iAPICallParameters(TAG, "keyPaths:$keyPaths cause:$cause")
        val info = AgoraDeleteFlexPropertiesReq(keyPaths, cause)
        val call = AgoraRteRequestManager.getService(AgoraRteSceneService::class.java)
            .deleteSceneProperties(appId, sceneId, info)
        AgoraRteRequestManager.exc(call, ErrorCodeModule.Rte_LocalUser, callback)
    }

    override fun updateIncrementUserProperties(
        increment: Map<String, Int>,
        cause: Map<String, Any>?,
        callback: HttpCallback<HttpBaseRes<Any>>?
    ) {
        LogX.iAPICallParameters(TAG, "increment:$increment cause:$cause")
        // The increment map goes in the first argument and the second is null;
        // updateUserProperties uses the same request with these two positions swapped. Both send
        // to the user-properties endpoint.
        val info = AgoraUpdateFlexPropertiesReq(increment, null, cause)
        val call = AgoraRteRequestManager.getService(AgoraRteUserService::class.java)
            .updateUserProperties(appId, sceneId, getLocalUserId(), info)
        AgoraRteRequestManager.exc(call, ErrorCodeModule.Rte_LocalUser, callback)
    }

    override fun updateUserProperties(
        properties: Map<String, Any>,
        cause: Map<String, Any>?,
        userId: String,
        callback: HttpCallback<HttpBaseRes<Any>>?
    ) {
        LogX.iAPICallParameters(TAG, "properties:$properties cause:$cause userId:$userId")
        val info = AgoraUpdateFlexPropertiesReq(null, properties, cause)
        val call = AgoraRteRequestManager.getService(AgoraRteUserService::class.java)
            .updateUserProperties(appId, sceneId, userId, info)
        AgoraRteRequestManager.exc(call, ErrorCodeModule.Rte_LocalUser, callback)
    }

    override fun deleteUserProperties(
        keyPaths: List<String>,
        cause: Map<String, Any>,
        userId: String,
        callback: HttpCallback<HttpBaseRes<Any>>?
    ) {
        LogX.iAPICallParameters(TAG, "keyPaths:$keyPaths cause:$cause userId:$userId")
        val info = AgoraDeleteFlexPropertiesReq(keyPaths, cause)
        val call = AgoraRteRequestManager.getService(AgoraRteUserService::class.java)
            .deleteUserProperties(appId, sceneId, userId, info)
        AgoraRteRequestManager.exc(call, ErrorCodeModule.Rte_LocalUser, callback)
    }

    override fun addLocalStreams(
        configs: List<AgoraRteLocalStreamCreateConfig>,
        callback: AgoraCallback<Any>?
    ) {
        LogX.iAPICallParameters(TAG, "configs:$configs")
        val list = mutableListOf<AgoraAddStream>()
        // Each config becomes one AgoraAddStream owned by the local user. Each state field is set
        // to 1 only for the media types that streamType includes; the others are left unset.
        // Example: AUDIO sets audioState to 1 and leaves videoState untouched.
        configs.forEach {
            val info = AgoraAddStream()
            info.userUuid = userInfo.userId
            info.streamName = it.streamName
            info.videoSourceUuid = it.videoSourceId
            info.audioSourceUuid = it.audioSourceId
            info.audioSourceType = it.audioSourceType.value
            info.videoSourceType = it.videoSourceType.value
            if (it.streamType == AgoraRteStreamType.BOTH) {
                info.videoState = 1
                info.audioState = 1
            } else if (it.streamType == AgoraRteStreamType.AUDIO){
                info.audioState = 1
            } else if (it.streamType == AgoraRteStreamType.VIDEO){
                info.videoState = 1
            }
            list.add(info)
        }
        // The request carries the first entry of the list, passing its streamUuid in the call. An
        // empty configs list sends nothing and reports a failure instead.
        list.firstOrNull()?.let {
            val call = AgoraRteRequestManager.getService(AgoraRteStreamService::class.java)
                .addStreams(appId, sceneId, getLocalUserId(), it.streamUuid, it)
            AgoraRteRequestManager.exc(call, ErrorCodeModule.Rte_LocalUser,
                object : HttpCallback<HttpBaseRes<Any>>() {
                    // Adapts the HTTP result to the AgoraCallback: success forwards result.data,
                    // which may be null; failure wraps the server code, message and HTTP status in
                    // AgoraRteError.
                    override fun onSuccess(result: HttpBaseRes<Any>?) {
                        callback?.onSuccess(result?.data)
                    }

                    override fun onError(httpCode: Int, code: Int, message: String?) {
                        callback?.onFailure(AgoraRteError(code, message, httpCode))
                    }
                })
        } ?: run {
            // The error code is composed from the server service, the local-user module and the
            // Undefined code, the same combination bindLocalStreams uses for empty input.
            callback?.onFailure(AgoraRteError(ErrorCodeManager.getCode(ErrorCodeService.Rte_Server,ErrorCodeModule.Rte_LocalUser,
                ErrorCode.Undefined.value)))
        }
    }

    override fun removeStreams(streams: List<String>, callback: AgoraCallback<Any>?) {
        LogX.iAPICallParameters(TAG, "streams:$streams")
        val streamList = mutableListOf<AgoraDeleteStream>()
        streams.forEach {
            // Each id becomes a delete entry with a null first field and the stream id second; all
            // of them go in one request. An empty list still sends a request with no entries.
            streamList.add(AgoraDeleteStream(null, it))
        }
        val info = AgoraStreamOperator(streamList)
        val call = AgoraRteRequestManager.getService(AgoraRteStreamService::class.java)
            .removeStreams(appId, sceneId, info)
        AgoraRteRequestManager.exc(call, ErrorCodeModule.Rte_LocalUser,
            object : HttpCallback<HttpBaseRes<Any>>() {
                override fun onSuccess(result: HttpBaseRes<Any>?) {
                    callback?.onSuccess(result?.data)
                }

                override fun onError(httpCode: Int, code: Int, message: String?) {
                    callback?.onFailure(AgoraRteError(code, message, httpCode))
                }
            })
    }

    override fun bindLocalStreams(
        configs: List<AgoraRteStreamBindConfig>,
        callback: AgoraCallback<Any>?
    ) {
        LogX.iAPICallParameters(TAG, "configs:$configs")
        // An empty list fails at once without a request, so the callback always gets exactly one
        // outcome.
        if (configs.isEmpty()) {
            callback?.onFailure(AgoraRteError(ErrorCodeManager.getCode(ErrorCodeService.Rte_Server,ErrorCodeModule.Rte_LocalUser,
                ErrorCode.Undefined.value)))
            return
        }
        // All configs go in one update request that sets each stream's video and audio source
        // uuids.
        val streams = configs.map { config ->
            AgoraAddStream().apply {
                streamUuid = config.streamId
                videoSourceUuid = config.videoSourceId
                audioSourceUuid = config.audioSourceId
            }
        }
        val call = AgoraRteRequestManager.getService(AgoraRteStreamService::class.java)
            .updateStream(appId, sceneId, AgoraStreamOperator(streams))
        AgoraRteRequestManager.exc(call, ErrorCodeModule.Rte_LocalUser,
            object : HttpCallback<HttpBaseRes<Any>>(){
                override fun onSuccess(result: HttpBaseRes<Any>?) {
                    LogX.i(TAG, "bindLocalStreams success streams=$streams result=$result")
                    // The local map is only written after the server accepts the bind. Each listed
                    // stream's entry is replaced with the new pair, so a failed request leaves
                    // earlier bindings in place.
                    configs.forEach {
                        bindMapping[it.streamId] = AgoraRteLocalSourceId(it.videoSourceId, it.audioSourceId)
                    }
                    callback?.onSuccess(result?.data)
                }

                override fun onError(httpCode: Int, code: Int, message: String?) {
                    LogX.e(TAG, "bindLocalStreams onError streams=$streams httpCode=$httpCode code=$code message=$message")
                    callback?.onFailure(AgoraRteError(code, message, httpCode))
                }
            })
    }

    override fun unbindLocalStream(
        config: AgoraRteStreamUnbindConfig,
        callback: AgoraCallback<Any>?
    ) {
        LogX.iAPICallParameters(TAG, "config:$config")
        val currentBinding = bindMapping[config.streamId]
        // With no local binding there is nothing to undo. Success is reported at once with null
        // data and no request is sent.
        if (currentBinding == null) {
            LogX.i(TAG, "unbindLocalStream skip streamId=${config.streamId} currentBinding=null")
            callback?.onSuccess(null)
            return
        }

        // A null flag counts as true, so a config with neither flag set unbinds both video and
        // audio.
        val unbindVideo = config.video ?: true
        val unbindAudio = config.audio ?: true
        // Sides not being unbound keep their current source id. Example: binding (v1, a1) with
        // video=true and audio=false gives (null, a1).
        val nextVideoSourceId = if (unbindVideo) null else currentBinding.videoSourceId
        val nextAudioSourceId = if (unbindAudio) null else currentBinding.audioSourceId
        // The pre-change binding is kept so the error handler can put it back.
        val oldBinding = currentBinding

        LogX.i(TAG, "unbindLocalStream before streamId=${config.streamId} oldBinding=$oldBinding unbindVideo=$unbindVideo unbindAudio=$unbindAudio")
        // The map is updated before the request returns. When both sides end up null the entry is
        // removed, so later checkLocalStreamBind calls skip the stream. A side that was already
        // null stays null, so unbinding only audio from (null, a1) also removes the entry.
        if (nextVideoSourceId == null && nextAudioSourceId == null) {
            bindMapping.remove(config.streamId)
        } else {
            bindMapping[config.streamId] = AgoraRteLocalSourceId(nextVideoSourceId, nextAudioSourceId)
        }
        LogX.i(TAG, "unbindLocalStream after streamId=${config.streamId} newBinding=${bindMapping[config.streamId]}")

        val call = AgoraRteRequestManager.getService(AgoraRteStreamService::class.java)
            .updateStream(appId, sceneId, AgoraStreamOperator(mutableListOf(
                AgoraAddStream().apply {
                    streamUuid = config.streamId
                },
            ).apply {
                // Only the sides being unbound get their source uuid assigned; the other side is
                // left unset in the request.
                last().let { stream ->
                    if (unbindVideo) {
                        stream.videoSourceUuid = ""
                    }
                    if (unbindAudio) {
                        stream.audioSourceUuid = ""
                    }
                }
            }))
        AgoraRteRequestManager.exc(call, ErrorCodeModule.Rte_LocalUser,
            object : HttpCallback<HttpBaseRes<Any>>() {
                override fun onSuccess(result: HttpBaseRes<Any>?) {
                    LogX.i(TAG, "unbindLocalStream success streamId=${config.streamId} result=$result")
                    callback?.onSuccess(result?.data)
                }

                override fun onError(httpCode: Int, code: Int, message: String?) {
                    // Restores the saved binding under the stream id. This undoes the optimistic
                    // change whether the entry had been replaced or removed.
                    bindMapping[config.streamId] = oldBinding
                    LogX.e(TAG, "unbindLocalStream rollback streamId=${config.streamId} restoredBinding=${bindMapping[config.streamId]} httpCode=$httpCode code=$code message=$message")
                    callback?.onFailure(AgoraRteError(code, message, httpCode))
                }
            })
    }

    override fun updatePublishPrivilegeOfStreams(
        privileges: List<AgoraRteStreamPublishPrivilege>,
        callback: AgoraCallback<Any>?
    ) {
        LogX.iAPICallParameters(TAG, "privileges:$privileges")
        val list = mutableListOf<AgoraAddStream>()
        privileges.forEach {
            val info = AgoraAddStream()
            info.streamUuid = it.streamId
            // Every stream gets both states set explicitly: 1 for each media type the privilege
            // includes and 0 for the other. Any other privilege value sets both to 0.
            when (it.privilege) {
                AgoraRteStreamType.BOTH -> {
                    info.videoState = 1
                    info.audioState = 1
                }
                AgoraRteStreamType.AUDIO -> {
                    info.videoState = 0
                    info.audioState = 1
                }
                AgoraRteStreamType.VIDEO -> {
                    info.videoState = 1
                    info.audioState = 0
                }
                else -> {
                    info.videoState = 0
                    info.audioState = 0
                }
            }
            list.add(info)
        }
        val info = AgoraStreamOperator(list)
        // The whole request is serialized to JSON for the log, so its cost grows with the number
        // of streams.
        LogX.i(TAG, "updatePublishPrivilegeOfStreams data = ${GsonUtil.toJson(info)}")
        val call = AgoraRteRequestManager.getService(AgoraRteStreamService::class.java)
            .updateStream(appId, sceneId, info)
        AgoraRteRequestManager.exc(call, ErrorCodeModule.Rte_LocalUser,
            object : HttpCallback<HttpBaseRes<Any>>() {
                override fun onSuccess(result: HttpBaseRes<Any>?) {
                    callback?.onSuccess(result?.data)
                }

                override fun onError(httpCode: Int, code: Int, message: String?) {
                    callback?.onFailure(AgoraRteError(code, message, httpCode))
                }
            })
    }

    override fun updatePublishPrivilegeOfStreams(
        privileges: Map<String, AgoraRteUpdateStreamPrivilege>,
        callback: AgoraCallback<Any>?
    ) {
        LogX.iAPICallParameters(TAG, "privileges:$privileges")
        val list = mutableListOf<AgoraAddStream>()
        privileges.forEach {
            val info = AgoraAddStream()
            info.streamUuid = it.key
            // Unlike the list overload, a state is set only for HAS_PRIVILEGE (1) or NO_PRIVILEGE
            // (0). Any other operation leaves that field unset in the request. Example: video
            // HAS_PRIVILEGE plus any other audio operation sets only videoState to 1.
            if (it.value.videoPrivilege == AgoraRteStreamPrivilegeOperation.HAS_PRIVILEGE){
                info.videoState = 1
            } else if (it.value.videoPrivilege == AgoraRteStreamPrivilegeOperation.NO_PRIVILEGE){
                info.videoState = 0
            }
            if (it.value.audioPrivilege == AgoraRteStreamPrivilegeOperation.HAS_PRIVILEGE){
                info.audioState = 1
            } else if (it.value.audioPrivilege == AgoraRteStreamPrivilegeOperation.NO_PRIVILEGE){
                info.audioState = 0
            }
            list.add(info)
        }
        val info = AgoraStreamOperator(list)
        LogX.i(TAG, "updatePublishPrivilegeOfStreams data = ${GsonUtil.toJson(info)}")
        val call = AgoraRteRequestManager.getService(AgoraRteStreamService::class.java)
            .updateStream(appId, sceneId, info)
        AgoraRteRequestManager.exc(call, ErrorCodeModule.Rte_LocalUser,
            object : HttpCallback<HttpBaseRes<Any>>() {
                override fun onSuccess(result: HttpBaseRes<Any>?) {
                    callback?.onSuccess(result?.data)
                }

                override fun onError(httpCode: Int, code: Int, message: String?) {
                    callback?.onFailure(AgoraRteError(code, message, httpCode))
                }
            })
    }

    override fun updatePublishPrivilegeOfStreams(
        privilege: AgoraRteUpdateStreamPrivilege,
        scope: AgoraRteUpdateStreamPrivilegeScope,
        callback: AgoraCallback<Any>?
    ) {
        LogX.iAPICallParameters(TAG, "privilege = $privilege,scope = $scope")
        // The same HAS or NO mapping applies, but it builds one state for every stream matched by
        // the scope rather than for listed stream ids.
        val state = AgoraUpdateStreamState()
        if (privilege.videoPrivilege == AgoraRteStreamPrivilegeOperation.HAS_PRIVILEGE){
            state.videoState = 1
        } else if (privilege.videoPrivilege == AgoraRteStreamPrivilegeOperation.NO_PRIVILEGE){
            state.videoState = 0
        }
        if (privilege.audioPrivilege == AgoraRteStreamPrivilegeOperation.HAS_PRIVILEGE){
            state.audioState = 1
        } else if (privilege.audioPrivilege == AgoraRteStreamPrivilegeOperation.NO_PRIVILEGE){
            state.audioState = 0
        }
        // scope.targetRoleType goes in the third constructor argument when targetRoleIsInclude is
        // true, and in the fourth otherwise. The unused position and the second argument are null.
        val info = if (scope.targetRoleIsInclude){
            AgoraUpdateStreamOptionsReq(state, null, scope.targetRoleType, null)
        } else {
            AgoraUpdateStreamOptionsReq(state, null, null, scope.targetRoleType)
        }
        val call = AgoraRteRequestManager.getService(AgoraRteStreamService::class.java)
            .updateStreamForOptions(appId, sceneId, info)
        AgoraRteRequestManager.exc(call, ErrorCodeModule.Rte_LocalUser,
            object : HttpCallback<HttpBaseRes<Any>>() {
                override fun onSuccess(result: HttpBaseRes<Any>?) {
                    callback?.onSuccess(result?.data)
                }

                override fun onError(httpCode: Int, code: Int, message: String?) {
                    callback?.onFailure(AgoraRteError(code, message, httpCode))
                }
            })
    }

    override fun setVideoEncoderConfig(
        streamId: String,
        config: AgoraRteVideoEncoderConfig,
        streamType: AgoraRteVideoStreamType
    ) {
        LogX.iAPICallParameters(TAG,"streamId:$streamId config:$config streamType:$streamType")
        // Works only on the scene's RTC channel client, with no server request. If
        // rtcChannelClient is null, the safe call skips it and nothing happens.
        scene.rtcChannelClient?.setVideoEncoderConfig(streamId,config,streamType)
    }

    override fun prepareToPublishStream(streamId: String, info: AgoraRtePublishStreamInfo) {
        LogX.iAPICallParameters(TAG, "prepare to publish stream streamId=$streamId")
        // Stores the info, with its token, in the user's publishStreamInfoMap under the stream id;
        // a repeated streamId replaces the earlier info. A stream already waiting in the RTC
        // publisher for its token joins with it now.
        userInfo.publishStreamInfoMap[streamId] = info
        scene.rtcChannelClient?.onStreamRtcTokenReceived(streamId, info.token)
    }

    override fun removePreparePublishStream(streamId: String) {
        LogX.i(TAG, "remove prepare publish stream streamId=$streamId")
        // Removes the stored entry added by prepareToPublishStream; an unknown streamId changes
        // nothing.
        userInfo.publishStreamInfoMap.remove(streamId)
    }
}
