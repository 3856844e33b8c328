/*
 * Turns command-channel callbacks into scene updates for observers. Room and user property changes
 * go to the CMD handling of this scene's data sync. User joins and leaves, stream changes and
 * user updates are forwarded to observers, while the total user count is stored on the scene.
 * Stream additions and updates are first filtered down to streams whose owner getUser can find.
 * Every observer dispatch except onUserUpdated is posted through CoroutinesHelper.runMainThread.
 */
package io.agora.agoracore.rte2.pub.api

import io.agora.agoracore.rte2.cmd.AgoraCMDListener
import io.agora.agoracore.rte2.cmd.bean.AgoraCMDRoomPropertyRes
import io.agora.agoracore.rte2.cmd.bean.AgoraEventBatch
import io.agora.agoracore.rte2.cmd.bean.AgoraUserPropertiesEvent
import io.agora.agoracore.rte2.cmd.bean.AgoraUserUpdatedEvent
import io.agora.agoracore.rte2.internal.api.AbsAgoraRtcClient
import io.agora.agoracore.rte2.internal.api.AbsAgoraRtmClient
import io.agora.agoracore.rte2.pub.bean.AgoraBaseUserInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteSceneConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserJoinedEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserLeftEvent
import io.agora.agoracore.rte2.utils.AgoraDataLayer
import io.agora.core.common.log.LogX
import io.agora.core.common.utils.CoroutinesHelper

/**
 *项目里实际调用的场景类（可以重写onRemotexxxx s等方法，获取远端用户列表,流列表等）
 */
abstract class AgoraRteSceneHandleListener(
    rtcClient: AbsAgoraRtcClient,
    rtmClient: AbsAgoraRtmClient,
    sceneConfig: AgoraRteSceneConfig
) : AgoraRteScene(rtcClient, rtmClient, sceneConfig), AgoraCMDListener {
    companion object {
        /**
         * Log tag for the offline-owner messages in the stream filters and for onUserUpdated.
         */
        const val TAG = "AgoraRteSceneHandleListener"
    }

    /**
     * 场景房间信息改变事件
     * @param lastSceneProperties Map<String, Any>?
     * @param sceneId String
     * @param data AgoraCMDRoomPropertyRes
     */
    override fun onRoomPropertyChanged(
        lastSceneProperties: Map<String, Any>?,
        sceneId: String,
        data: AgoraCMDRoomPropertyRes
    ) {
        // No work is done here besides delegation: the previous properties and the response go
        // to data sync's CMD handling, which decides how the change is applied and reported.
        dataSync.cmdListener.onRoomPropertyChanged(lastSceneProperties, sceneId, data)
    }

    /**
     * 远端用户加入房间
     * @param sceneId String
     * @param users List<AgoraRteUserJoinedEvent>
     */
    override fun onRemoteUsersJoined(sceneId: String, users: List<AgoraRteUserJoinedEvent>) {
        // Observers are called inside runMainThread whatever thread delivered the callback. Note
        // that the observer arguments are (users, sceneId), the reverse of this method's order.
        CoroutinesHelper.runMainThread {
            forEachObserver { ob ->
                ob.onRemoteUsersJoined(users, sceneId)
            }
        }
    }

    /**
     * 远端用户离开房间
     * @param sceneId String
     * @param users List<AgoraRteUserLeftEvent>
     */
    override fun onRemoteUsersLeft(sceneId: String, users: List<AgoraRteUserLeftEvent>) {
        // Same main-thread dispatch as joins, with the list passed through unfiltered.
        CoroutinesHelper.runMainThread {
            forEachObserver { ob ->
                ob.onRemoteUsersLeft(users, sceneId)
            }
        }

    }

    /**
     * 有流新增
     * @param sceneId String
     * @param streamEvents List<AgoraRteStreamEvent>
     */
    override fun onRemoteStreamsAdded(
        sceneId: String,
        streamEvents: List<AgoraRteStreamEvent>
    ) {
        // Example: three events where getUser finds no owner for the second. Observers receive a
        // list of two, and the second is only logged. If no owner is found, observers are still
        // called, with an empty list.
        val list = ArrayList<AgoraRteStreamEvent>()
        streamEvents.forEach {
            // A stream is kept only when its owner's userId resolves to a user of this scene.
            if (getUser(it.modifiedStream.owner.userId) != null) {
                list.add(it)
            } else {
                LogX.i(
                    TAG,
                    "streamId:${it.modifiedStream.streamId} owner userId:${it.modifiedStream.owner.userId} is offline"
                )
            }
        }

        // The list is filtered before the thread switch, so filtering reflects the user state at
        // callback time, not at dispatch time.
        CoroutinesHelper.runMainThread {
            forEachObserver { ob ->
                ob.onStreamsAdded(list, sceneId)
            }
        }

    }

    /**
     * 有流被删除
     * @param sceneId String
     * @param streamEvents List<AgoraRteStreamEvent>
     */
    override fun onRemoteStreamsRemoved(sceneId: String, streamEvents: List<AgoraRteStreamEvent>) {
        // Unlike additions and updates, removals are not filtered by owner, so events for owners
        // who already left still reach observers.
        CoroutinesHelper.runMainThread {
            forEachObserver { ob ->
                ob.onStreamsRemoved(streamEvents, sceneId)
            }
        }
    }

    /**
     * 有流被更新
     * @param sceneId String
     * @param streamEvents List<AgoraRteStreamEvent>
     */
    override fun onRemoteStreamsUpdated(sceneId: String, streamEvents: List<AgoraRteStreamEvent>) {
        // Same owner filter as onRemoteStreamsAdded: unknown owners are logged and dropped, and an
        // empty list is still dispatched.
        val list = ArrayList<AgoraRteStreamEvent>()
        streamEvents.forEach {
            if (getUser(it.modifiedStream.owner.userId) != null) {
                list.add(it)
            } else {
                LogX.i(
                    TAG,
                    "streamId:${it.modifiedStream.streamId} owner userId:${it.modifiedStream.owner.userId} is offline"
                )
            }
        }
        CoroutinesHelper.runMainThread {
            forEachObserver { ob ->
                ob.onStreamsUpdated(list, sceneId)
            }
        }
    }

    /**
     * 房间用户总数上报
     * @param sceneId String
     * @param total Int
     */
    override fun onUserTotalCount(sceneId: String, total: Int) {
        // sceneId is ignored here; only the total is stored on the scene.
        dataSync.userTotalCount = total
    }

    /**
     *批量远端用户属性列表更新
     * @param sceneId String
     * @param list List<AgoraUserPropertiesEvent>
     * @param batch AgoraEventBatch
     * @param action Int
     * @param userInfoList List<AgoraRteUserInfo>?
     * @param cause Map<String, Any>?
     * @param operator AgoraBaseUserInfo?
     */
    override fun onRemoteUserListPropertiesUpdated(
        sceneId: String,
        list: List<AgoraUserPropertiesEvent>,
        batch: AgoraEventBatch,
        action: Int,
        userInfoList: List<AgoraRteUserInfo>?,
        cause: Map<String, Any>?,
        operator: AgoraBaseUserInfo?
    ) {
        // Handed on unchanged to data sync's CMD handling.
        dataSync.cmdListener.onRemoteUserListPropertiesUpdated(
            sceneId,
            list,
            batch,
            action,
            userInfoList,
            cause,
            operator
        )
    }

    /**
     * 远端用户(单个)属性的更新
     * @param sceneId String
     * @param changedProperties Map<String, Any>
     * @param action Int
     * @param userInfo AgoraRteUserInfo
     * @param cause Map<String, Any>?
     * @param operator 操作者用户
     */
    override fun onRemoteUserPropertiesUpdated(
        sceneId: String,
        changedProperties: Map<String, Any>,
        action: Int,
        userInfo: AgoraRteUserInfo,
        cause: Map<String, Any>?,
        operator: AgoraBaseUserInfo?
    ) {
        // Handed on unchanged to data sync's CMD handling.
        dataSync.cmdListener.onRemoteUserPropertiesUpdated(
            sceneId,
            changedProperties,
            action,
            userInfo,
            cause,
            operator
        )
    }

    override fun onUserUpdated(
        sceneId: String,
        event: AgoraUserUpdatedEvent,
        layer: AgoraDataLayer
    ) {
        LogX.i(TAG, "onUserUpdated:$event")
        // Unlike the other observer dispatches here, this is not wrapped in runMainThread, so
        // observers run on whichever thread invoked onUserUpdated.
        forEachObserver {
            it.onUserUpdated(sceneId, event)
        }
    }

}
