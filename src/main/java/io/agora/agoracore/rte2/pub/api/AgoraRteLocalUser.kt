/*
 * Abstract local participant of a scene that holds its user info and declares scene messaging,
 * scene and user property edits, local stream add/remove/bind, publish privilege changes and
 * encoder settings. Property and message calls report through HttpCallback, while stream calls
 * report through AgoraCallback. The internal members are reachable only from inside the module.
 */
package io.agora.agoracore.rte2.pub.api

import io.agora.agoracore.rte2.pub.bean.AgoraRteLocalStreamCreateConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRtePublishStreamInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamBindConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamPublishPrivilege
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamUnbindConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteUpdateStreamPrivilege
import io.agora.agoracore.rte2.pub.bean.AgoraRteUpdateStreamPrivilegeScope
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoEncoderConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoStreamType
import io.agora.core.common.http.app.HttpCallback
import io.agora.core.common.http.bean.HttpBaseRes
import io.agora.core.common.obs.AgoraCallback

abstract class AgoraRteLocalUser(userInfo: AgoraRteUserInfo) {

    /**
     * Mutable, so the held user info can be replaced after construction.
     */
    var userInfo: AgoraRteUserInfo = userInfo

    /**
     * Module-internal setup, where localStreams may be null as well as empty.
     */
    internal abstract fun init(
        sceneId: String,
        localUserId: String,
        localStreams:List<AgoraRteStreamInfo>?
    )

    /**
     * This internal overload takes stream info and no callback, whereas the public
     * unbindLocalStream below takes a config and a callback.
     */
    internal abstract fun unbindLocalStream(stream: AgoraRteStreamInfo)

    internal abstract fun checkLocalStreamBind(stream: AgoraRteStreamInfo)

    abstract fun getLocalUserId():String

    abstract fun sendSceneMessage(data: Map<String, Any>, guaranteedDelivery: Boolean, callback: HttpCallback<HttpBaseRes<Any>>?)

    abstract fun updateSceneProperties(properties: Map<String, Any>, cause: Map<String, Any>, callback: HttpCallback<HttpBaseRes<Any>>?)

    abstract fun deleteSceneProperties(keyPaths: List<String>, cause: Map<String, Any>, callback: HttpCallback<HttpBaseRes<Any>>?)

    /**
     * Unlike updateUserProperties, it takes no userId and maps keys to Int increments, and cause
     * defaults to null.
     */
    abstract fun updateIncrementUserProperties(increment: Map<String, Int>, cause: Map<String, Any>? = null, callback: HttpCallback<HttpBaseRes<Any>>?)

    /**
     * Here cause may be null, whereas the scene-property and delete calls require a non-null cause
     * map.
     */
    abstract fun updateUserProperties(properties: Map<String, Any>, cause: Map<String, Any>?, userId: String, callback: HttpCallback<HttpBaseRes<Any>>?)

    abstract fun deleteUserProperties(keyPaths: List<String>, cause: Map<String, Any>, userId: String, callback: HttpCallback<HttpBaseRes<Any>>?)

    abstract fun addLocalStreams(
        configs: List<AgoraRteLocalStreamCreateConfig>,
        callback: AgoraCallback<Any>?
    )

    abstract fun removeStreams(
        streams: List<String>,
        callback: AgoraCallback<Any>?
    )

    abstract fun bindLocalStreams(
        configs: List<AgoraRteStreamBindConfig>,
        callback: AgoraCallback<Any>?
    )

    abstract fun unbindLocalStream(
        config: AgoraRteStreamUnbindConfig,
        callback: AgoraCallback<Any>?
    )

    /**
     * This list form is deprecated; the map-keyed and scope-based overloads below share its name
     * and are chosen by argument type.
     */
    @Deprecated("use updatePublishPrivilegeOfStreams instead")
    abstract fun updatePublishPrivilegeOfStreams(
        privileges: List<AgoraRteStreamPublishPrivilege>,
        callback: AgoraCallback<Any>?
    )

    abstract fun updatePublishPrivilegeOfStreams(
        privileges: Map<String, AgoraRteUpdateStreamPrivilege>,
        callback: AgoraCallback<Any>?
    )

    /**
     * Applies one privilege across a scope, rather than one privilege per key as in the map
     * overload.
     */
    abstract fun updatePublishPrivilegeOfStreams(
        privilege: AgoraRteUpdateStreamPrivilege,
        scope: AgoraRteUpdateStreamPrivilegeScope,
        callback: AgoraCallback<Any>?
    )

    abstract fun setVideoEncoderConfig(
        streamId: String,
        config: AgoraRteVideoEncoderConfig,
        streamType: AgoraRteVideoStreamType
    )

    /**
     * Paired with removePreparePublishStream, and both are keyed by streamId.
     */
    abstract fun prepareToPublishStream(streamId: String, info: AgoraRtePublishStreamInfo)

    abstract fun removePreparePublishStream(streamId: String)

}
