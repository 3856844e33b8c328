/*
 * Declares the callbacks that deliver scene data changes to a listener: scene messages, scene and
 * user properties, user joins and leaves, user counts, streams, kick-outs and stream layers. Every
 * method has an empty default body, so an implementer overrides only the events it handles. Most
 * callbacks take the scene id first and pass changes as lists of event objects, so one call can
 * report several users or streams at once.
 */
package io.agora.agoracore.rte2.observer

import io.agora.agoracore.rte2.cmd.bean.AgoraUserKickOutType
import io.agora.agoracore.rte2.cmd.bean.AgoraUserLeftReason
import io.agora.agoracore.rte2.cmd.bean.AgoraUserUpdatedEvent
import io.agora.agoracore.rte2.internal.bean.AgoraRteMessage
import io.agora.agoracore.rte2.pub.bean.AgoraRteRole
import io.agora.agoracore.rte2.pub.bean.AgoraRteScenePropertiesDeletedEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteScenePropertiesUpdatedEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamLayerEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserJoinedEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserLeftEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserListPropertiesDeletedEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserListPropertiesUpdatedEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserPropertiesDeletedEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserPropertiesUpdatedEvent
import io.agora.agoracore.rte2.utils.AgoraDataLayer

/**
 * Extends IAgoraDataSync, so any implementer must also meet that contract.
 */
interface AgoraRteDataSynchronizerObserver:IAgoraDataSync {

    /**
     * 场景排他消息
     */
    fun onSceneMessageReceived(sceneId: String, message: AgoraRteMessage) {}


    /**
     * 场景属性更新回调
     */
    fun onScenePropertiesUpdated(
        sceneId: String,
        event: AgoraRteScenePropertiesUpdatedEvent,
        lastSceneProperties: Map<String, Any>
    ) {}

    /**
     * 场景属性删除回调
     */
    fun onScenePropertiesDeleted(sceneId: String, event: AgoraRteScenePropertiesDeletedEvent) {}

    /**
     * 用户属性更新回调（批量）
     */
    fun onUserPropertiesUpdated(sceneId: String, events: List<AgoraRteUserPropertiesUpdatedEvent>) {}

    /**
     * 用户属性更新回调（列表属性批量修改）
     */
    fun onUserListPropertiesUpdated(sceneId: String, event: AgoraRteUserListPropertiesUpdatedEvent) {}

    /**
     * 用户属性删除回调
     */
    fun onUserPropertiesDeleted(sceneId: String, event: AgoraRteUserPropertiesDeletedEvent) {}

    /**
     * 用户属性删除回调（列表属性批量删除）
     */
    fun onUserListPropertiesDeleted(sceneId: String, event: AgoraRteUserListPropertiesDeletedEvent) {}

    /**
     * Carries only the scene id and no user data.
     */
    fun onLocalUserJoined(sceneId: String) {}

    /**
     * The AgoraUserLeftReason lets this one callback cover every way the local user can leave.
     */
    fun onLocalUserLeft(sceneId: String,  reason: AgoraUserLeftReason) {}

    /**
     * Remote joins and leaves come as lists, so one call may announce several users.
     */
    fun onRemoteUsersJoined(sceneId: String, events: List<AgoraRteUserJoinedEvent>) {}

    fun onRemoteUsersLeft(sceneId: String, events: List<AgoraRteUserLeftEvent>) {}

    /**
     * 用户更新回调
     */
    fun onUserUpdated(sceneId: String, event: AgoraUserUpdatedEvent, layer: AgoraDataLayer) {}

    /**
     * 用户数量变化回调
     */
    fun onAllUserCountUpdated(sceneId: String, count: Int) {}

    /**
     * Stream changes can arrive through two sets of callbacks: separate local and remote ones
     * here, and the combined onStreamsAdded, onStreamsRemoved and onStreamsUpdated below.
     */
    fun onLocalStreamsAdded(sceneId: String, events: List<AgoraRteStreamEvent>) {}

    fun onLocalStreamsRemoved(sceneId: String, events: List<AgoraRteStreamEvent>) {}

    fun onLocalStreamsUpdated(sceneId: String, events: List<AgoraRteStreamEvent>) {}

    fun onRemoteStreamsAdded(sceneId: String, events: List<AgoraRteStreamEvent>) {}

    fun onRemoteStreamsRemoved(sceneId: String, events: List<AgoraRteStreamEvent>) {}

    fun onRemoteStreamsUpdated(sceneId: String, events: List<AgoraRteStreamEvent>) {}

    /**
     * Takes an ArrayList rather than a List, as onStreamsUpdated does, so an override must declare
     * that exact parameter type.
     */
    fun onStreamsAdded(sceneId: String, events: ArrayList<AgoraRteStreamEvent>) {}

    /**
     * Unlike the two combined callbacks beside it, this one takes a plain List named streamEvents.
     */
    fun onStreamsRemoved(sceneId: String, streamEvents: List<AgoraRteStreamEvent>) {}

    fun onStreamsUpdated(sceneId: String, events: ArrayList<AgoraRteStreamEvent>) {}

    fun onUserKickedOut(sceneId: String, userInfo: AgoraRteUserInfo, type: AgoraUserKickOutType) {}

    /**
     * The only callback here without a scene id; the message is identified by type and id, and
     * needCheck is passed to the implementer as given.
     */
    fun onCustomMessageReceived(type: Int, id: String, info: AgoraRteMessage, needCheck: Boolean) {}

    fun onPublishStreamLayerChanged(sceneId: String, events: List<AgoraRteStreamLayerEvent>) {}
    /**
     * Per-role counterpart of onAllUserCountUpdated, giving the count for the one role named.
     */
    fun onUserCountUpdatedByRole(sceneId: String, userRole: AgoraRteRole, count: Int){}
}
