/*
 * Holds the local state of one scene and answers the read queries of IAgoraRteDataSynchronizer
 * from it. That state is the scene info, users and streams in a main-layer and a sync-layer store,
 * scene properties, counts by role, stream layer configs and extra sync types. Setting snapshot
 * seeds this state from an entry response. After that, cmdListener receives CMD callbacks, filters
 * or splits their events, and either passes them to action objects through
 * CoroutinesHelper.runMainThread or notifies observers directly through forEachObserver. User
 * reads merge in the sync layer only while a userInfo extra sync type sits in syncTypeMap; the
 * snapshot or the local ex-data-sync callbacks add and remove that entry.
 */
package io.agora.agoracore.rte2.internal

import io.agora.agoracore.rte2.cmd.AgoraCMDDataMergeProcessor
import io.agora.agoracore.rte2.cmd.AgoraCMDListener
import io.agora.agoracore.rte2.cmd.bean.AgoraCMDRoomPropertyRes
import io.agora.agoracore.rte2.cmd.bean.AgoraEventBatch
import io.agora.agoracore.rte2.cmd.bean.AgoraOnlineUserInfo
import io.agora.agoracore.rte2.cmd.bean.AgoraUserLeftReason
import io.agora.agoracore.rte2.cmd.bean.AgoraUserPropertiesEvent
import io.agora.agoracore.rte2.cmd.bean.AgoraUserUpdatedEvent
import io.agora.agoracore.rte2.cmd.manager.AgoraParseRoomManager
import io.agora.agoracore.rte2.cmd.manager.AgoraParseUserManager
import io.agora.agoracore.rte2.http.bean.AgoraEntryRes
import io.agora.agoracore.rte2.internal.api.IAgoraRteDataSynchronizer
import io.agora.agoracore.rte2.internal.bean.AgoraRteExDataSyncType
import io.agora.agoracore.rte2.internal.bean.AgoraRteExDataSyncTypeInfo
import io.agora.agoracore.rte2.internal.bean.AgoraRteMessage
import io.agora.agoracore.rte2.internal.bean.AgoraRteUserBaseSyncedEvent
import io.agora.agoracore.rte2.internal.utils.AgoraRteExDataSyncTypeUtils
import io.agora.agoracore.rte2.observer.AgoraRteDataSynchronizerObserver
import io.agora.agoracore.rte2.pub.bean.AgoraBaseUserInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteRole
import io.agora.agoracore.rte2.pub.bean.AgoraRteSceneInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamLayer
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamLayerEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserJoinedEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserLeftEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserListPropertiesDeletedEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserListPropertiesUpdatedEvent
import io.agora.agoracore.rte2.utils.AgoraDataLayer
import io.agora.agoracore.rte2.utils.AgoraRteUtils
import io.agora.agoracore.rte2.utils.AgoraUserAndStreamManager
import io.agora.agoracore.rte2.utils.LogX
import io.agora.core.common.obs.FcrObserver
import io.agora.core.common.obs.IAgoraObserver
import io.agora.core.common.utils.CoroutinesHelper
import io.agora.core.common.utils.TimeUtil
import java.util.concurrent.ConcurrentHashMap

/**
 * Observer registration is delegated to an FcrObserver instance, and forEachObserver calls reach
 * it. sceneId is the key under which both user/stream stores are created and the key that the
 * snapshot merges write to.
 */
class AgoraRteDataSynchronizer(private val sceneId: String) : IAgoraRteDataSynchronizer,
    IAgoraObserver<AgoraRteDataSynchronizerObserver> by FcrObserver() {

    companion object {
        const val TAG = "AgoraRteDataSynchronizer"
    }

    /**
     * Only sceneId is set at construction, in init. Name, start time and create time arrive when
     * snapshot is assigned.
     */
    var scene: AgoraRteSceneInfo = AgoraRteSceneInfo()
    /**
     * The local user. The snapshot setter or setLocalUserInfo assigns it. Stream callbacks compare
     * owners against its userId. While it is null that comparison is never true, so every stream
     * event lands in the remote list.
     */
    var userInfo: AgoraRteUserInfo? = null
    /**
     * Main-layer store. Stream queries and the default user queries read from it.
     */
    val userStreamData =
        AgoraUserAndStreamManager.createUserAndStream(AgoraDataLayer.MainLayer, sceneId)
    /**
     * Sync-layer store. User reads consult it only while isNeedSyncUserInfo is true.
     */
    val syncUserStreamData =
        AgoraUserAndStreamManager.createUserAndStream(AgoraDataLayer.SyncLayer, sceneId)
    /**
     * Null until snapshot is assigned. After that the setter always leaves a map here, empty if
     * the response has no room properties.
     */
    var scenePropertiesMap: MutableMap<String, Any>? = null
    /**
     * Starts at 1. The snapshot and onUserTotalCount replace it, and getAllUserCount recounts it
     * from the stores when it is below 1.
     */
    var userTotalCount = 1
    /**
     * Read by getPublishStreamLayersByStreamId. A stream id with no entry reads as the LOW layer.
     */
    val streamLayerConfigs = ConcurrentHashMap<String, Int>()

    /**
     * Rebuilt by the snapshot setter. A role with no entry reads as 0 in getUserCountByRole.
     */
    val roleCountMap = ConcurrentHashMap<AgoraRteRole, Int>()
    /**
     * In the shown code the only key ever stored is AgoraRteExDataSyncType.userInfo. Whether that
     * entry is present decides if user reads include the sync layer.
     */
    val syncTypeMap = ConcurrentHashMap<AgoraRteExDataSyncType, AgoraRteExDataSyncTypeInfo>()

    /**
     * Entry point for CMD callbacks about this scene. Most handlers post a task built with this
     * synchronizer and the callback's sceneId.
     */
    var cmdListener: AgoraCMDListener = object : AgoraCMDListener {

        override fun onRoomPropertyChanged(
            lastSceneProperties: Map<String, Any>?,
            sceneId: String,
            data: AgoraCMDRoomPropertyRes
        ) {
            // The merge of room properties is handed to AgoraParseRoomManager. Its results come
            // back through a callback bound to this synchronizer and sceneId.
            AgoraParseRoomManager.updateRoomPropertiesChanged(
                lastSceneProperties, data, RoomPropertyChangedCallback(
                    this@AgoraRteDataSynchronizer,
                    sceneId
                )
            )
        }

        override fun onRemoteUsersJoined(
            sceneId: String,
            users: List<AgoraRteUserJoinedEvent>
        ) {
            // Joined users are not checked here. The whole list goes to the posted action.
            CoroutinesHelper.runMainThread(
                RemoteUsersJoinedAction(
                    users,
                    this@AgoraRteDataSynchronizer,
                    sceneId
                )
            )
        }

        override fun onLocalUsersJoined(sceneId: String, users: AgoraRteUserInfo) {
            // Observers are notified at once on the calling thread, with no main-thread post. Only
            // sceneId goes into the call.
            forEachObserver(
                LocalUsersJoinedObserverCall(sceneId)
            )
        }

        override fun onRemoteUsersLeft(
            sceneId: String,
            users: List<AgoraRteUserLeftEvent>
        ) {
            CoroutinesHelper.runMainThread(
                RemoteUsersLeftAction(
                    users,
                    this@AgoraRteDataSynchronizer,
                    sceneId
                )
            )
        }

        override fun onLocalUsersLeft(
            sceneId: String,
            reason: AgoraUserLeftReason
        ) {
            // Same pattern as local join: direct observer notification carrying sceneId and the
            // leave reason.
            forEachObserver(
                LocalUsersLeftObserverCall(sceneId, reason)
            )
        }

        override fun onRemoteStreamsAdded(
            sceneId: String,
            streamEvents: List<AgoraRteStreamEvent>
        ) {
            // Events whose owner is not found by getUser are dropped and logged.
            // remoteStreamsEventList keeps every kept event, and the other two lists split the kept
            // events into local and remote.
            val remoteStreamsEventList = ArrayList<AgoraRteStreamEvent>()
            val localStreamsEventList = ArrayList<AgoraRteStreamEvent>()
            val remoteStreamsList = ArrayList<AgoraRteStreamEvent>()
            streamEvents.forEach {
                val userInfo = getUser(it.modifiedStream.owner.userId)
                if (null != userInfo) {
                    remoteStreamsEventList.add(it)
                    if (it.modifiedStream.owner.userId == this@AgoraRteDataSynchronizer.userInfo?.userId) {
                        localStreamsEventList.add(it)
                    } else {
                        remoteStreamsList.add(it)
                    }
                } else {
                    LogX.i(
                        TAG,
                        "streamId:${it.modifiedStream.streamId} owner userId:${it.modifiedStream.owner.userId} is offline"
                    )
                }
            }
            // The dispatch receives all three lists, so it can tell the whole kept set apart from
            // the local and remote subsets.
            CoroutinesHelper.runMainThread(
                RemoteStreamsAddedDispatch(
                    remoteStreamsEventList,
                    this@AgoraRteDataSynchronizer,
                    localStreamsEventList,
                    remoteStreamsList,
                    sceneId
                )
            )
        }

        // Same filtering as onRemoteStreamsAdded: events whose owner is not found by getUser are
        // logged and dropped, and the rest are split into local and remote.
        override fun onRemoteStreamsUpdated(
            sceneId: String,
            streamEvents: List<AgoraRteStreamEvent>
        ) {
            val remoteStreamsEventList = ArrayList<AgoraRteStreamEvent>()
            val localStreamsEventList = ArrayList<AgoraRteStreamEvent>()
            val remoteStreamsList = ArrayList<AgoraRteStreamEvent>()
            streamEvents.forEach {
                val userInfo = getUser(it.modifiedStream.owner.userId)
                if (null != userInfo) {
                    remoteStreamsEventList.add(it)
                    if (it.modifiedStream.owner.userId == this@AgoraRteDataSynchronizer.userInfo?.userId) {
                        localStreamsEventList.add(it)
                    } else {
                        remoteStreamsList.add(it)
                    }
                } else {
                    LogX.i(
                        TAG,
                        "streamId:${it.modifiedStream.streamId} owner userId:${it.modifiedStream.owner.userId} is offline"
                    )
                }
            }
            CoroutinesHelper.runMainThread(
                RemoteStreamsUpdatedTask(
                    remoteStreamsEventList,
                    this@AgoraRteDataSynchronizer,
                    localStreamsEventList,
                    remoteStreamsList,
                    sceneId
                )
            )
        }

        override fun onRemoteStreamsRemoved(
            sceneId: String,
            streamEvents: List<AgoraRteStreamEvent>
        ) {
            // There is no getUser check here, so removals are split and delivered even when the
            // owner is no longer in any store. The unfiltered streamEvents list is passed on as
            // well.
            val localStreamsEventList = ArrayList<AgoraRteStreamEvent>()
            val remoteStreamsList = ArrayList<AgoraRteStreamEvent>()
            streamEvents.forEach {
                if (it.modifiedStream.owner.userId == userInfo?.userId) {
                    localStreamsEventList.add(it)
                } else {
                    remoteStreamsList.add(it)
                }
            }
            CoroutinesHelper.runMainThread(
                RemoteStreamsRemovedTask(
                    streamEvents,
                    this@AgoraRteDataSynchronizer,
                    localStreamsEventList,
                    remoteStreamsList,
                    sceneId
                )
            )

        }

        override fun onCustomMessageReceived(
            type: Int,
            id: String,
            info: AgoraRteMessage,
            isNeedCheck: Boolean
        ) {
            // Custom messages go straight to observers on the calling thread, with isNeedCheck
            // passed through unchanged.
            forEachObserver(
                CustomMessageReceivedObserverCall(type, id, info, isNeedCheck)
            )
        }

        override fun onUserTotalCount(sceneId: String, total: Int) {
            // The field is written before the task is posted, so getAllUserCount sees the new
            // total even before the posted task runs.
            userTotalCount = total
            CoroutinesHelper.runMainThread(
                UserTotalCountUpdate(this@AgoraRteDataSynchronizer, sceneId, total)
            )
        }

        override fun onUserCountUpdatedByRole(
            sceneId: String,
            userRole: AgoraRteRole,
            total: Int
        ) {
            // roleCountMap is not written here. The role, total and sceneId are only handed to the
            // posted task.
            CoroutinesHelper.runMainThread(
                UserCountByRoleUpdate(this@AgoraRteDataSynchronizer, userRole, total, sceneId)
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
            // An unknown user ends the call, so neither the update/delete task nor the cmd 5
            // action is posted.
            if (null == getUser(userInfo.userId)) return
            var causeCMD: Int =
                cause?.get("cmd")?.toString()?.toDouble()?.toInt() ?: -1
            getUser(userInfo.userId)?.apply {
                // Action 1 posts an update task and action 2 a delete task. Any other action posts
                // neither, but still reaches the cmd 5 check.
                when (action) {
                    1 -> { // update
                        CoroutinesHelper.runMainThread(
                            UserPropertiesUpdatedTask(
                                userInfo,
                                operator,
                                changedProperties,
                                cause, causeCMD, this@AgoraRteDataSynchronizer,
                                sceneId
                            )
                        )
                    }

                    2 -> { // delete
                        // A delete sends only the keys of changedProperties as key paths. For
                        // example {"a": 1, "b": 2} becomes ["a", "b"], and the values are ignored.
                        val keyPaths =
                            ArrayList<String>()
                        changedProperties.forEach {
                            keyPaths.add(it.key)
                        }
                        CoroutinesHelper.runMainThread(
                            UserPropertiesDeletedTask(
                                userInfo, operator,
                                keyPaths, cause, causeCMD, this@AgoraRteDataSynchronizer,
                                sceneId
                            )
                        )
                    }
                }
            }
            // When cause cmd is 5, this extra action is posted after the update or delete task for
            // the same change.
            if (causeCMD == 5) {
                CoroutinesHelper.runMainThread(
                    RemoteUserPropertiesUpdatedAction(
                        changedProperties,
                        this@AgoraRteDataSynchronizer, sceneId, userInfo
                    )
                )
            }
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
            // There is no per-user lookup here. Observers are told directly on the calling thread,
            // and an action other than 1 or 2 notifies nobody.
            when (action) {
                1 -> { // update
                    val rteUserInfoUpdatedEvent = AgoraRteUserListPropertiesUpdatedEvent()
                    rteUserInfoUpdatedEvent.batch = batch
                    rteUserInfoUpdatedEvent.cause = cause
                    rteUserInfoUpdatedEvent.operatorUser = operator
                    rteUserInfoUpdatedEvent.modifiedUserList = list
                    forEachObserver(
                        UserListPropertiesUpdatedNotifier(sceneId, rteUserInfoUpdatedEvent)
                    )
                }

                2 -> { // delete
                    val rteUserInfoDeletedEvent = AgoraRteUserListPropertiesDeletedEvent()
                    rteUserInfoDeletedEvent.batch = batch
                    rteUserInfoDeletedEvent.cause = cause
                    rteUserInfoDeletedEvent.operatorUser = operator
                    rteUserInfoDeletedEvent.modifiedUserList = list
                    forEachObserver(
                        UserListPropertiesDeletedNotifier(sceneId, rteUserInfoDeletedEvent)
                    )
                }
            }
        }

        override fun onUserUpdated(
            sceneId: String,
            event: AgoraUserUpdatedEvent,
            layer: AgoraDataLayer
        ) {
            LogX.i(TAG, "onUserUpdated:$event")
            // The data layer in the event is passed along, so the task can tell main-layer updates
            // from sync-layer ones.
            CoroutinesHelper.runMainThread(
                UserUpdatedTask(
                    this@AgoraRteDataSynchronizer, sceneId, event, layer
                )
            )
        }

        override fun onPublishStreamLayerChanged(
            sceneId: String,
            events: List<AgoraRteStreamLayerEvent>
        ) {
            super.onPublishStreamLayerChanged(sceneId, events)
            LogX.i(TAG, "onPublishStreamLayerChanged: $events")
            CoroutinesHelper.runMainThread(
                PublishStreamLayerChangedDispatch(
                    events.toMutableList(), this@AgoraRteDataSynchronizer, sceneId
                )
            )
        }

        override fun onLocalExDataSyncTypeAdded(
            sceneId: String,
            info: AgoraRteExDataSyncTypeInfo
        ) {
            super.onLocalExDataSyncTypeAdded(sceneId, info)
            // Only the userInfo type changes syncTypeMap and turns on additional sync for this
            // scene. Every type, userInfo or not, is still dispatched.
            if (info.type == AgoraRteExDataSyncType.userInfo) {
                syncTypeMap[info.type] = info
                AgoraUserAndStreamManager.setAdditionalSync(sceneId, true)
            }
            CoroutinesHelper.runMainThread(
                LocalExDataSyncTypeAddedDispatch(
                    this@AgoraRteDataSynchronizer, sceneId, info
                )
            )

        }

        override fun onLocalExDataSyncTypeRemoved(
            sceneId: String,
            info: AgoraRteExDataSyncTypeInfo
        ) {
            super.onLocalExDataSyncTypeRemoved(sceneId, info)
            if (info.type == AgoraRteExDataSyncType.userInfo) {
                // Removing the entry makes isNeedSyncUserInfo false, so user reads fall back to
                // the main layer alone.
                syncTypeMap.remove(info.type)
                AgoraUserAndStreamManager.setAdditionalSync(sceneId, false)
            }

            CoroutinesHelper.runMainThread(
                LocalExDataSyncTypeRemovedDispatch(
                    this@AgoraRteDataSynchronizer, sceneId, info
                )
            )
        }

        override fun onRemoteUsersDesynced(
            sceneId: String,
            events: List<AgoraRteUserBaseSyncedEvent>
        ) {
            super.onRemoteUsersDesynced(sceneId, events)
            // Desync events go unchanged to a posted action. Nothing in the stores is touched at
            // this point.
            CoroutinesHelper.runMainThread(
                RemoteUsersDesyncedAction(
                    this@AgoraRteDataSynchronizer, sceneId, events
                )
            )
        }

        override fun onRemoteUsersSynced(
            sceneId: String,
            events: List<AgoraRteUserBaseSyncedEvent>
        ) {
            super.onRemoteUsersSynced(sceneId, events)
            // Sync events are forwarded the same way as desync events.
            CoroutinesHelper.runMainThread(
                RemoteUsersSyncedAction(
                    this@AgoraRteDataSynchronizer, sceneId, events
                )
            )
        }
    }

    init {
        // Ties the scene info to the constructor's id before any snapshot arrives.
        scene.sceneId = sceneId
    }

    /**
     * The setter resets roleCountMap and the total from the entry response. A missing total falls
     * back to 1, and roles that map to UNKONW are dropped. It also loads the scene's name, start
     * and create times into the scene info, the scene properties (kept mutable, as CMD merges write
     * into them), the local user and the remote users with their streams into the main layer store
     * of its scene id. The snapshot itself is kept: the CMD order starts after its room.sequence.
     */
    var snapshot: AgoraEntryRes? = null
        set(value) {
            field = value
            roleCountMap.clear()
            // When any link in room.roomState.total is null the total becomes 1. This includes
            // clearing the snapshot with null.
            userTotalCount = value?.room?.roomState?.total ?: 1

            value?.room?.roomState?.roleDetails?.forEach {
                val role = AgoraRteRole.getRole(it.key)
                if (role != AgoraRteRole.UNKONW) {
                    roleCountMap[role] = it.value
                }
            }
            value?.room?.let {
                scene.sceneName = it.roomInfo.roomName
                scene.startTime = it.roomState.startTime
                scene.createTime = it.roomState.createTime
            }
            scenePropertiesMap = value?.room?.roomProperties?.toMutableMap() ?: mutableMapOf()
            value?.localUser?.let { local ->
                val users = listOf(AgoraOnlineUserInfo(local.userUuid, local.userName, local.role, 0, local.streamUuid,
                    local.streams ?: listOf(), local.userProperties)) + (value.remoteUsers ?: listOf())
                userInfo = AgoraCMDDataMergeProcessor.addUserWithOnline(AgoraDataLayer.MainLayer, local.userUuid, users, sceneId, false)[0]
                AgoraCMDDataMergeProcessor.addStreamWithUserOnline(AgoraDataLayer.MainLayer, users, local.userUuid, sceneId)
            }
            // True only when additional.sync equals 1. Any other value, or a missing scope, leaves
            // syncTypeMap unchanged here.
            val additionSync = value?.syncScopes?.additional?.sync == 1

            if (additionSync) {
                syncTypeMap[AgoraRteExDataSyncType.userInfo] =
                    AgoraRteExDataSyncTypeUtils.getExDataSyncTypeInfo()
                AgoraUserAndStreamManager.setAdditionalSync(sceneId, true)
            }

            LogX.i(
                "${AgoraParseUserManager.tag}",
                "init snapshot roleCountMap=$roleCountMap additional.sync=${value?.syncScopes?.additional?.sync}"
            )
        }

    /**
     * Replaces only the local user reference. The stores and the counts are left as they are.
     */
    fun setLocalUserInfo(user: AgoraRteUserInfo) {
        userInfo = user
    }

    // ---------------- scene ----------------
    override fun getSceneInfo(): AgoraRteSceneInfo = scene

    // ---------------- sync ----------------
    override fun getLocalExDataSyncTypeList(): List<AgoraRteExDataSyncTypeInfo>? {
        // Returns null instead of an empty list when no extra sync type is registered.
        return if (syncTypeMap.isEmpty()) null else {
            syncTypeMap.values.toList()
        }
    }

    /**
     * True exactly when syncTypeMap holds an entry of type userInfo.
     */
    private fun isNeedSyncUserInfo(): Boolean {
        getLocalExDataSyncTypeList()?.let {
            return it.any { exDataSyncTypeInfo ->
                exDataSyncTypeInfo.type == AgoraRteExDataSyncType.userInfo
            }
        }
        return false
    }

    // ---------------- role ----------------
    override fun getUsers(): Map<String, AgoraRteUserInfo> =
        if (isNeedSyncUserInfo()) {
            // The sync layer is put in second, so it wins on a shared id. For example, if "u1" is
            // in both stores, the sync-layer info is returned.
            val mergeMap = mutableMapOf<String, AgoraRteUserInfo>()
            mergeMap.putAll(userStreamData.getUserMap())
            mergeMap.putAll(syncUserStreamData.getUserMap())
            mergeMap
        } else {
            // Without extra sync this is the main store's own map, with no merge.
            userStreamData.getUserMap()
        }

    override fun getUserList(): List<AgoraRteUserInfo> {
        return if (isNeedSyncUserInfo()) {
            // With extra sync the list comes from the merged map, so a shared id appears once.
            getUsers().values.toList()
        } else {
            userStreamData.getUserList()
        }
    }

    override fun getUserListByRole(userRole: AgoraRteRole): List<AgoraRteUserInfo> =
        getUserList().filter {
            it.role == userRole
        }

    /**
     * The precedence is the reverse of getUsers: the main layer is asked first, and the sync layer
     * only when the main layer misses and extra sync is on.
     */
    override fun getUser(userId: String): AgoraRteUserInfo? =
        userStreamData.getUserInfo(userId) ?: if (isNeedSyncUserInfo()) syncUserStreamData.getUserInfo(
            userId
        ) else null

    override fun getAllUserCount(): Int {
        LogX.iAPICallParameters("AgoraRteScene", "userTotalCount:$userTotalCount")
        // A total below 1, for example 0 from the server, is replaced by the current user count
        // and stored, so later calls skip the recount.
        if (userTotalCount < 1) {
            userTotalCount = getUsers().size
        }
        return userTotalCount
    }

    /**
     * A role that the snapshot never filled in reads as 0.
     */
    override fun getUserCountByRole(role: AgoraRteRole): Int = roleCountMap[role] ?: 0

    // ---------------- stream ----------------
    override fun getStreams(): Map<String, List<AgoraRteStreamInfo>> {
        // Streams always come from the main layer, even while extra user sync is on.
        return userStreamData.getStreamMap()
    }

    override fun getStreamList(): List<AgoraRteStreamInfo> {
        return userStreamData.getStreamList()
    }

    override fun getStreamsByUserId(userId: String): List<AgoraRteStreamInfo>? {
        // Null when the user has no entry in the stream map.
        return getStreams()[userId]
    }

    override fun getStreamByStreamId(streamId: String): AgoraRteStreamInfo? {
        return userStreamData.getStreamInfo(streamId)
    }

    override fun getPublishStreamLayersByStreamId(streamId: String): Int {
        // The log line runs only on the fallback path. The return inside run leaves the function
        // with the LOW layer's value.
        return streamLayerConfigs[streamId] ?: run {
            LogX.i(TAG, "getPublishStreamLayersByStreamId: streamId=$streamId, using default LOW layer")
            return AgoraRteStreamLayer.LOW.layer
        }
    }

    // ---------------- properties ----------------
    override fun getSceneProperties(): Map<String, Any>? = scenePropertiesMap

    override fun getScenePropertiesByKeyPath(keyPath: String): Any? =
        scenePropertiesMap?.let { AgoraRteUtils.getKeyPath(keyPath, it) }

    override fun getUserProperties(): Map<String, Any>? =
        linkedMapOf<String, Map<String, Any>>().apply {
            getUsers().forEach { (key, value) ->
                value.userProperties?.let { put(key, it) }
            }
        }

    override fun getUserPropertiesByUserId(userId: String): Map<String, Any>? =
        getUsers()[userId]?.userProperties

    override fun getUserPropertiesByKeyPath(keyPath: String, userId: String): Any? {
        // Null when the user is unknown or has no properties. Otherwise the key path is resolved
        // inside that user's properties.
        getUsers()[userId]?.userProperties?.let { return AgoraRteUtils.getKeyPath(keyPath, it) }
        return null
    }

    override fun getLocalUserPrivateProperties(): Map<String, Any>? =
        userInfo?.let { getUsers()[it.userId] }?.userProperties

    override fun getLocalUserPropertiesByKeyPath(keyPath: String): Any? {
        userInfo?.let {
            // Null when userInfo is unset, the local id is not in the stores, or that user has no
            // properties.
            return getUsers()[it.userId]?.userProperties?.let { properties ->
                AgoraRteUtils.getKeyPath(keyPath, properties)
            }
        }
        return null
    }

    /**
     * The timestamp is the current time from TimeUtil at the moment of the call, not a value taken
     * from CMD data.
     */
    override fun getSyncTimestamp(): Long = TimeUtil.getCurrentTime()
}
