/*
 * Turns command callbacks for one scene into scene state updates and observer notifications. Room
 * and user property changes go to the CMD handling of the held scene's data sync. The total user
 * count is written straight to the scene's data sync. Join, leave, stream and
 * user-updated events are posted to the main thread, where every observer of the scene receives
 * them. Before posting, stream add and update events are checked against the scene's current
 * users. The sceneId arguments are passed on to observers, but every callback acts on the scene
 * field.
 */
package io.agora.agoracore.rte2.cmd

import io.agora.agoracore.rte2.cmd.bean.AgoraCMDRoomPropertyRes
import io.agora.agoracore.rte2.cmd.bean.AgoraEventBatch
import io.agora.agoracore.rte2.cmd.bean.AgoraUserPropertiesEvent
import io.agora.agoracore.rte2.cmd.bean.AgoraUserUpdatedEvent
import io.agora.agoracore.rte2.pub.api.AgoraRteScene
import io.agora.agoracore.rte2.pub.bean.AgoraBaseUserInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteRole
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserJoinedEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserLeftEvent
import io.agora.agoracore.rte2.utils.AgoraDataLayer
import io.agora.core.common.log.LogX
import io.agora.core.common.utils.CoroutinesHelper

@Deprecated("use AgoraRteSceneHandleListener instead")
class AgoraHandleSceneCMD(scene:AgoraRteScene):AgoraCMDListener {

    /**
     * Mutable, and the main-thread blocks read this field when they run, so reassigning it before
     * a queued block runs sends that block's events to the new scene.
     */
    var scene:AgoraRteScene = scene

    companion object{

        const val TAG = "AgoraHandleSceneCMD"
    }

    override fun onRoomPropertyChanged(
        lastSceneProperties: Map<String, Any>?,
        sceneId: String,
        data: AgoraCMDRoomPropertyRes
    ) {
        // Delegated on the calling thread, with no main-thread hop here, unlike the observer
        // dispatches below.
        scene.dataSync.cmdListener.onRoomPropertyChanged(lastSceneProperties, sceneId, data)
    }

    override fun onRemoteUsersJoined(sceneId: String, users: List<AgoraRteUserJoinedEvent>) {
        CoroutinesHelper.runMainThread {
            scene.forEachObserver { it.onRemoteUsersJoined(users,sceneId) }
        }
    }

    override fun onRemoteUsersLeft(sceneId: String, users: List<AgoraRteUserLeftEvent>) {
        CoroutinesHelper.runMainThread {
            scene.forEachObserver { it.onRemoteUsersLeft(users,sceneId) }
        }
    }

    override fun onRemoteStreamsAdded(
        sceneId: String,
        streamEvents: List<AgoraRteStreamEvent>
    ) {
        // only forward streams whose owner is still present in the scene
        val items = arrayListOf<AgoraRteStreamEvent>()
        // The owner check runs on the calling thread, before posting. For example, with two events
        // where getUser returns null for one owner, only the other event reaches observers. If
        // every owner is missing, observers are still called with an empty list.
        streamEvents.forEach {
            if(scene.getUser(it.modifiedStream.owner.userId) !=null){
                items.add(it)
            }else{
                LogX.i(TAG,"streamId:${it.modifiedStream.streamId} owner userId:${it.modifiedStream.owner.userId} is offline")
            }
        }
        CoroutinesHelper.runMainThread {
            scene.forEachObserver { it.onStreamsAdded(items,sceneId) }
        }
    }

    override fun onRemoteStreamsRemoved(
        sceneId: String,
        streamEvents: List<AgoraRteStreamEvent>
    ) {
        // Removals are not filtered by owner, so streams of users the scene no longer knows still
        // reach observers.
        CoroutinesHelper.runMainThread {
            scene.forEachObserver { it.onStreamsRemoved(streamEvents,sceneId) }
        }
    }

    override fun onRemoteStreamsUpdated(
        sceneId: String,
        streamEvents: List<AgoraRteStreamEvent>
    ) {
        // only forward streams whose owner is still present in the scene
        val items = arrayListOf<AgoraRteStreamEvent>()
        // Same owner check as for added streams: events whose owner getUser cannot find are logged
        // and dropped.
        streamEvents.forEach {
            if(scene.getUser(it.modifiedStream.owner.userId) !=null){
                items.add(it)
            }else{
                LogX.i(TAG,"streamId:${it.modifiedStream.streamId} owner userId:${it.modifiedStream.owner.userId} is offline")
            }
        }
        CoroutinesHelper.runMainThread {
            scene.forEachObserver { it.onStreamsUpdated(items,sceneId) }
        }
    }

    override fun onUserTotalCount(sceneId: String, total: Int) {
        // Only stored on the scene; no observer is notified from here.
        scene.dataSync.userTotalCount = total
    }

    override fun onUserCountUpdatedByRole(sceneId: String, userRole: AgoraRteRole, total: Int) {
        scene.dataSync.cmdListener.onUserCountUpdatedByRole(sceneId, userRole, total)
    }

    override fun onRemoteUserListPropertiesUpdated(
        sceneId: String,
        list: List<AgoraUserPropertiesEvent>,
        batch: AgoraEventBatch,
        action: Int,
        userInfoList: List<AgoraRteUserInfo>?,
        cause: Map<String, Any>?,
        operator: AgoraBaseUserInfo?
    ) {
        // Handed on unchanged to the data sync's CMD handling.
        scene.dataSync.cmdListener.onRemoteUserListPropertiesUpdated(
            sceneId,
            list,
            batch,
            action,
            userInfoList,
            cause,
            operator
        )
    }

    override fun onRemoteUserPropertiesUpdated(
        sceneId: String,
        changedProperties: Map<String, Any>,
        action: Int,
        userInfo: AgoraRteUserInfo,
        cause: Map<String, Any>?,
        operator: AgoraBaseUserInfo?
    ) {
        // Handed on unchanged to the data sync's CMD handling.
        scene.dataSync.cmdListener.onRemoteUserPropertiesUpdated(sceneId, changedProperties, action, userInfo, cause, operator)
    }

    override fun onUserUpdated(sceneId: String, event: AgoraUserUpdatedEvent, layer: AgoraDataLayer) {
        CoroutinesHelper.runMainThread {
            // Here sceneId is the first argument, whereas the other observer callbacks take it
            // last.
            scene.forEachObserver {
                it.onUserUpdated(sceneId, event)
            }
        }
    }
}
