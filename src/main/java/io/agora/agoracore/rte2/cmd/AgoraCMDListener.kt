/*
 * Declares the callbacks through which decoded room messages reach a listener: room properties,
 * user presence and properties, streams, user counts, custom messages and stream layers. It also
 * inherits the data-sync events of IAgoraDataSync. Every callback names the sceneId it concerns,
 * except onCustomMessageReceived, which takes a message type and a source id instead. Callbacks
 * with a body here are optional for implementers, while those without one must be supplied by
 * every listener.
 */
package io.agora.agoracore.rte2.cmd

import io.agora.agoracore.rte2.cmd.bean.AgoraCMDRoomPropertyRes
import io.agora.agoracore.rte2.cmd.bean.AgoraEventBatch
import io.agora.agoracore.rte2.cmd.bean.AgoraUserLeftReason
import io.agora.agoracore.rte2.cmd.bean.AgoraUserPropertiesEvent
import io.agora.agoracore.rte2.cmd.bean.AgoraUserUpdatedEvent
import io.agora.agoracore.rte2.internal.bean.AgoraRteExDataSyncTypeInfo
import io.agora.agoracore.rte2.internal.bean.AgoraRteMessage
import io.agora.agoracore.rte2.internal.bean.AgoraRteUserBaseSyncedEvent
import io.agora.agoracore.rte2.observer.IAgoraDataSync
import io.agora.agoracore.rte2.pub.bean.AgoraBaseUserInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteRole
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamLayerEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserJoinedEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserLeftEvent
import io.agora.agoracore.rte2.utils.AgoraDataLayer

/**
 * The required callbacks include the room property, remote join and leave, remote stream, user
 * count and user property callbacks. The local join and leave, custom message and stream layer
 * callbacks default to doing nothing.
 */
interface AgoraCMDListener : IAgoraDataSync {

    /* ----- room propertys -----*/
    fun onRoomPropertyChanged(lastSceneProperties : Map<String, Any>?, sceneId: String, data: AgoraCMDRoomPropertyRes)

    /* ----- users ----*/
    /**
     * 用户可见性, 加入房间事件
     */
    fun onRemoteUsersJoined(sceneId: String, users: List<AgoraRteUserJoinedEvent>)

    /**
     * 本地用户加入成功回调
     */
    fun onLocalUsersJoined(sceneId: String, users: AgoraRteUserInfo) {}

    /**
     * 用户可见性, 离开房间事件
     */
    fun onRemoteUsersLeft(sceneId: String, users: List<AgoraRteUserLeftEvent>)

    /**
     * 本地用户离开事件
     */
    fun onLocalUsersLeft(sceneId: String, reason: AgoraUserLeftReason) {}

    /**
     * 用户推流事件
     */
    fun onRemoteStreamsAdded(sceneId: String, streamEvents: List<AgoraRteStreamEvent>)

    /**
     * 用户取消推流事件
     */
    fun onRemoteStreamsRemoved(sceneId: String, streamEvents: List<AgoraRteStreamEvent>)

    /**
     * 用户推流信息更新事件
     */
    fun onRemoteStreamsUpdated(sceneId: String, streamEvents: List<AgoraRteStreamEvent>)

    /**
     * Reports the total number of users in the scene as one count, separate from the per-role
     * counts below.
     */
    fun onUserTotalCount(sceneId: String, total: Int)

    /**
     * Carries the count for the given role only, so a listener that tracks several roles keeps one
     * value per AgoraRteRole.
     */
    fun onUserCountUpdatedByRole(sceneId: String, userRole: AgoraRteRole, total: Int)

    /**
     * Batch form of a property update: list holds the per-user changes, and action, cause and
     * operator come once for the whole call. userInfoList, cause and operator may each be null. It
     * is still abstract, so implementers must provide a body despite the deprecation.
     */
    @Deprecated("batch is deprecated")
    fun onRemoteUserListPropertiesUpdated(
        sceneId: String,
        list: List<AgoraUserPropertiesEvent>,
        batch: AgoraEventBatch,
        action: Int,
        userInfoList: List<AgoraRteUserInfo>?,
        cause: Map<String, Any>?,
        operator: AgoraBaseUserInfo?,
    )

    /**
     * Single-user counterpart of the batch callback: userInfo must be present here, while cause
     * and operator may still be null.
     */
    fun onRemoteUserPropertiesUpdated(
        sceneId: String,
        changedProperties: Map<String, Any>,
        action: Int,
        userInfo: AgoraRteUserInfo,
        cause: Map<String, Any>?,
        operator: AgoraBaseUserInfo?,
    )

    /**
     * Also receives the AgoraDataLayer, the same type that AgoraCMDProcessor.getOperator takes
     * when converting user data for a scene.
     */
    fun onUserUpdated(sceneId: String, event: AgoraUserUpdatedEvent, layer: AgoraDataLayer)

    /**
     * 自定义消息.
     * @param type [AgoraCMDUtil.MESSAGE_TYPE_PEER] [AgoraCMDUtil.MESSAGE_TYPE_CHANNEL]
     * @param id    fromUserId/fromRoomId.
     */
    fun onCustomMessageReceived(type: Int, id: String, info: AgoraRteMessage, isNeedCheck:Boolean = true) {}

    // ---------- stream layer --------
    /*
    流分层信息更换回调
    */
    fun onPublishStreamLayerChanged(sceneId: String, events: List<AgoraRteStreamLayerEvent>) {}
    /**
     * These four overrides only forward to IAgoraDataSync's own implementations, so a listener
     * that leaves them alone keeps that interface's behaviour.
     */
    override fun onLocalExDataSyncTypeAdded(sceneId: String, info: AgoraRteExDataSyncTypeInfo) {
        super.onLocalExDataSyncTypeAdded(sceneId, info)
    }

    override fun onLocalExDataSyncTypeRemoved(sceneId: String, info: AgoraRteExDataSyncTypeInfo) {
        super.onLocalExDataSyncTypeRemoved(sceneId, info)
    }

    override fun onRemoteUsersSynced(sceneId: String, events: List<AgoraRteUserBaseSyncedEvent>) {
        super.onRemoteUsersSynced(sceneId, events)
    }

    override fun onRemoteUsersDesynced(sceneId: String, events: List<AgoraRteUserBaseSyncedEvent>) {
        super.onRemoteUsersDesynced(sceneId, events)
    }
}
