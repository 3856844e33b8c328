/*
 * Routes command messages for one scene by their cmd id. Each message is turned back into JSON
 * text, and the branch for that cmd reparses the text into its own typed body. Most branches first
 * write the change into the stored scene properties, users or streams through
 * AgoraCMDDataMergeProcessor and AgoraUserAndStreamManager, and only then decide whether to call
 * the optional AgoraCMDListener. That decision is made by isNeedReportCallback on the message's
 * data layer, although several branches always report changes to the local user as MainLayer.
 * dispatchChannelMsg is synchronized on the instance, so messages sent to one dispatcher are
 * applied one at a time. A cmd that matches no branch is ignored without a log line.
 */
package io.agora.agoracore.rte2.cmd

import android.text.TextUtils
import android.util.Log
import com.google.gson.reflect.TypeToken
import io.agora.agoracore.rte2.cmd.bean.AgoraCMDResponseBody
import io.agora.agoracore.rte2.cmd.bean.AgoraCMDRoomPropertyRes
import io.agora.agoracore.rte2.cmd.bean.AgoraCMDStreamAction
import io.agora.agoracore.rte2.cmd.bean.AgoraCMDStreamActionMsg
import io.agora.agoracore.rte2.cmd.bean.AgoraCMDStreamLayer
import io.agora.agoracore.rte2.cmd.bean.AgoraCMDStreamsActionMsg
import io.agora.agoracore.rte2.cmd.bean.AgoraCMDUserPropertyRes
import io.agora.agoracore.rte2.cmd.bean.AgoraCMDUserStateMsg
import io.agora.agoracore.rte2.cmd.bean.AgoraCMDUserSubscription
import io.agora.agoracore.rte2.cmd.bean.AgoraCMDUserSubscriptionUserInfo
import io.agora.agoracore.rte2.cmd.bean.AgoraEventBatch
import io.agora.agoracore.rte2.cmd.bean.AgoraRtmUserInOutMsg
import io.agora.agoracore.rte2.cmd.bean.AgoraSyncInfosData
import io.agora.agoracore.rte2.cmd.bean.AgoraUserPropertiesEvent
import io.agora.agoracore.rte2.cmd.bean.AgoraUserUpdatedEvent
import io.agora.agoracore.rte2.cmd.bean.AgoraUserUpdatedReason
import io.agora.agoracore.rte2.internal.bean.AgoraRteUserBaseSyncedEvent
import io.agora.agoracore.rte2.internal.utils.AgoraRteExDataSyncTypeUtils
import io.agora.agoracore.rte2.pub.api.AgoraRteScene
import io.agora.agoracore.rte2.pub.bean.AgoraBaseUserInfo
import io.agora.agoracore.rte2.pub.bean.AgoraCustomMessage
import io.agora.agoracore.rte2.pub.bean.AgoraRtePlatform
import io.agora.agoracore.rte2.pub.bean.AgoraRteRole
import io.agora.agoracore.rte2.pub.bean.AgoraRteRoomConnectorType
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamLayerEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserJoinedEvent
import io.agora.agoracore.rte2.utils.AgoraConvert
import io.agora.agoracore.rte2.utils.AgoraDataLayer
import io.agora.agoracore.rte2.utils.AgoraUserAndStreamManager
import io.agora.agoracore.rte2.utils.LogX
import io.agora.core.common.utils.GsonUtil
import io.agora.core.common.utils.TimeUtil

/**
 * AgoraCMD分发器
 *
 * @constructor
 */
class AgoraCMDDispatch(val eduRoom: AgoraRteScene, val listener: AgoraCMDListener? = null) {
    private val tag = "AgoraCMDDispatch"

    /**
     * Read once at construction from the scene config. Every listener call and store lookup below
     * that uses sceneId gets this value.
     */
    private var sceneId: String = eduRoom.sceneConfig.sceneId

    /**
     * Dispatch msg
     * @param isChannelMessage 是否频道
     * @param response 消息数据
     */
    fun dispatchMsg(
        isChannelMessage: Boolean,
        id: String,
        response: AgoraCMDResponseBody<Any>
    ) {
        // An exception from parsing, merging or a listener callback stops handling of this message
        // where it was thrown. It is logged here and not rethrown, so any merges done before that
        // point stay applied.
        try {
            // response.data is typed Any, so the whole body goes back to JSON text that each
            // branch can parse with a TypeToken for its own data type.
            val text = GsonUtil.gson.toJson(response)
            // This runs before dispatch, so it happens even for cmd values no branch handles and
            // for messages whose handling later throws.
            TimeUtil.putDiffTime(response.ts)
            dispatchChannelMsg(isChannelMessage, id, text, response)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            LogX.e(tag, "dispatchMsg Exception:" + Log.getStackTraceString(e))
        }
    }

    /**
     * 是否为本人
     *
     * @param userId 用户ID
     * @return true: 是本人
     */
    private fun isMySelf(userId: String?): Boolean {
        // When the userId is null this returns false even if there is no local user. Without the
        // null check, null == null would count as a match.
        val localUserId = eduRoom.curLocalUser?.userId
        return userId != null && localUserId == userId
    }

    /**
     * Nested values that are Maps get fresh HashMaps at every depth, while other values, such as
     * lists, are put into the copy as the same instance. The as? cast checks only that a value is
     * a Map, not its key or value types, which is why the unchecked warning is suppressed.
     */
    @Suppress("UNCHECKED_CAST")
    private fun deepCopy(map: Map<String, Any>): HashMap<String, Any> =
        map.mapValuesTo(HashMap()) { (_, value) -> (value as? Map<String, Any>)?.let { deepCopy(it) } ?: value }

    /**
     * Truth table: MainLayer gives true, and SyncLayer gives true only while
     * AgoraUserAndStreamManager reports additional sync for this scene. Any other layer value
     * gives false.
     */
    private fun isNeedReportCallback(dataLayer: AgoraDataLayer): Boolean {
        if (dataLayer == AgoraDataLayer.MainLayer) {  // 主数据层，需要报告所有回调
            return true
        }
        // 同步层仅在附加同步时上报回调
        return dataLayer == AgoraDataLayer.SyncLayer && AgoraUserAndStreamManager.isAdditionalSync(
            sceneId
        )
    }

    /**
     * 消息分发
     */
    @Synchronized
    private fun dispatchChannelMsg(
        isChannelMessage: Boolean, id: String,
        text: String,
        response: AgoraCMDResponseBody<Any>
    ) {
        val dataLayer = response.dataLayer
        LogX.i(
            tag,
            "dispatchChannelMsg isChannelMessage:${isChannelMessage} cmd:${response.cmd} dataLayer:$dataLayer(${response.syncScope})"
        )

        // Room property branch. The merge runs on every data layer, and only the listener call is
        // gated.
        if (response.cmd == AgoraCMDId.RoomPropertyChanged.value ||
            response.cmd == AgoraCMDId.RoomPropertiesChanged.value
        ) {
            LogX.i(tag, "Received RTM message for roomProperties change")
            // The !! throws when the message has no data. The exception is caught and logged in
            // dispatchMsg.
            val propertyChangeEvent = GsonUtil.gson.fromJson<AgoraCMDResponseBody<AgoraCMDRoomPropertyRes>>(
                text, object : TypeToken<AgoraCMDResponseBody<AgoraCMDRoomPropertyRes>>() {}.type
            ).data!!

            // Deep copy taken before the merge (which writes into nested maps in place) so the
            // callback receives the pre-change properties. It is null when the scene has no properties yet.
            val lastProperties = eduRoom.getSceneProperties()?.let { deepCopy(it) }
            // The safe cast passes null when the scene has no properties or they are not held as a
            // MutableMap.
            AgoraCMDDataMergeProcessor.updateRoomPropertiesByKeyPath(eduRoom.getSceneProperties() as? MutableMap<String, Any>, propertyChangeEvent)
            // Placed after the merge, so stored properties stay current even when a sync-layer
            // message is not reported.
            if(!isNeedReportCallback(dataLayer)) {
                LogX.w(tag,"cmd:${response.cmd}，ignore sync layer report callback")
                return
            }
            // lastProperties is the copy taken before the merge, so the listener gets the old
            // state and the change event side by side.
            listener?.onRoomPropertyChanged(lastProperties, sceneId, propertyChangeEvent)
        } else if (response.cmd == AgoraCMDId.UserNameChanged.value) {
            val cmdData = GsonUtil.gson.fromJson<AgoraCMDResponseBody<AgoraCMDUserStateMsg>>(
                text, object : TypeToken<AgoraCMDResponseBody<AgoraCMDUserStateMsg>>() {}.type
            ).data!!
            // A name change for the local user passes on any layer. For other users, a
            // non-reporting layer returns here before getModifiedUser, so nothing is looked up for
            // them. Example: a SyncLayer message with additional sync off is reported as MainLayer
            // if it is about the local user and dropped otherwise.
            if(!isMySelf(cmdData.userUuid) && !isNeedReportCallback(dataLayer)){
                LogX.w(tag, "cmd:${response.cmd}，ignore sync layer report callback")
                return
            }
            // name修改自己时，使用主数据层上报
            val userLayer = if(isMySelf(cmdData.userUuid)) AgoraDataLayer.MainLayer else dataLayer
            // The user and the operator are both resolved against userLayer, so a change to the
            // local user is read from main-layer data.
            val userInfo = AgoraCMDDataMergeProcessor.getModifiedUser(userLayer, sceneId, cmdData)
            val event = AgoraUserUpdatedEvent(
                AgoraConvert.getOperatorUser(userLayer, sceneId, cmdData.operator), userInfo, AgoraUserUpdatedReason.NAME
            )
            listener?.onUserUpdated(sceneId, event, userLayer)
        } else if (response.cmd == AgoraCMDId.UserRoleChanged.value) {
            // A body that fails to parse or has no data makes this branch return without any
            // callback.
            val subscribeData =
                GsonUtil.parseToObject< AgoraCMDResponseBody<AgoraCMDUserSubscription>>(
                    text, object : TypeToken<AgoraCMDResponseBody<AgoraCMDUserSubscription>>() {}.type
                )?.data
                ?: return
            // 其他用户
            val modifiedUser = ArrayList<AgoraRteUserInfo>()
            // 自己
            val modifiedMySelfUser = ArrayList<AgoraRteUserInfo>()
            // Each user in the message becomes an AgoraRteUserInfo, sorted into self or others by
            // isMySelf, so the two groups can be reported under different layer rules.
            subscribeData.users.forEach {
                val userProperties = it.userProperties
                val role = AgoraRteRole.getRole(it.role)
                val userInfo = AgoraRteUserInfo(
                    it.userUuid, it.userName, role, AgoraConvert.getAvatar(userProperties),
                    AgoraRteRoomConnectorType.getConnectorType(it.connectorType),
                    AgoraRtePlatform.getPlatform(userProperties)
                )
                // Stored as a mutable copy, so later edits to userInfo.userProperties do not touch
                // the parsed message's map.
                userInfo.userProperties = userProperties?.toMutableMap()
                if (isMySelf(userInfo.userId)) {
                    modifiedMySelfUser.add(userInfo)
                } else {
                    modifiedUser.add(userInfo)
                }
            }
            // Per-role counts are reported before any layer gate, so they reach the listener on
            // every data layer.
            subscribeData.roleDetails?.let { roleDetails ->
                roleDetails.forEach {
                    val role = AgoraRteRole.getRole(it.key)
                    // Roles that getRole maps to UNKONW are skipped, and the loop moves on to the
                    // next entry.
                    if (role == AgoraRteRole.UNKONW) return@forEach
                    listener?.onUserCountUpdatedByRole(sceneId, role, it.value.toInt())
                }
            }
            // 主数据：自己角色回调只走主数据层回调
            if(modifiedMySelfUser.isNotEmpty()){
                val event = AgoraUserUpdatedEvent(
                    AgoraConvert.getOperatorUser(dataLayer, sceneId, subscribeData.operator),
                    modifiedMySelfUser, AgoraUserUpdatedReason.ROLE
                )
                LogX.w(tag,"cmd:${response.cmd}，report my self role change with main layer")
                listener?.onUserUpdated(sceneId, event, AgoraDataLayer.MainLayer)
            }
            // The gate sits after the self report, so on a non-reporting layer the local user's
            // change still goes out and only other users' changes are dropped.
            if(!isNeedReportCallback(dataLayer)) {  // 主数据层或附加同步层，都处理所有角色
                LogX.w(tag,"cmd:${response.cmd}，ignore sync layer report callback")
                return
            }
            if(modifiedUser.isNotEmpty()){
                val event = AgoraUserUpdatedEvent(
                    AgoraConvert.getOperatorUser(dataLayer, sceneId, subscribeData.operator),
                    modifiedUser, AgoraUserUpdatedReason.ROLE
                )
                listener?.onUserUpdated(sceneId, event, dataLayer)
            }
        } else if (response.cmd == AgoraCMDId.CustomMsgReceived.value) {
            // data is turned into JSON again and parsed as AgoraCustomMessage. If parsing yields
            // null, nothing is reported.
            GsonUtil.parseToObject(GsonUtil.toJson(response.data), AgoraCustomMessage::class.java)?.let {
                val rteMsg = AgoraMessageSyncController.getAgoraRteMessage(
                    text, response.ts, id, it
                )
                // A channel message is reported under the given id, and the last argument is true
                // only when that id is non-empty. A message not from the channel is reported only
                // when it carries a fromRoomUuid, and is dropped otherwise.
                if(isChannelMessage){
                    listener?.onCustomMessageReceived(AgoraCMDUtil.MESSAGE_TYPE_CHANNEL, id, rteMsg, !TextUtils.isEmpty(id))
                } else {
                    val fromRoomUuid = response.fromRoomUuid
                    if(!fromRoomUuid.isNullOrEmpty()){
                        listener?.onCustomMessageReceived(1, fromRoomUuid, rteMsg, false)
                    }
                }
            }
        } else if (response.cmd == AgoraCMDId.UserJoinOrLeave.value) {
            // User join/leave branch. Counts, users and streams are merged on every layer, and
            // only the join, leave and stream callbacks below are gated.
            val roomStatus: AgoraRtmUserInOutMsg = GsonUtil.gson.fromJson<AgoraCMDResponseBody<AgoraRtmUserInOutMsg>>(
                text, object : TypeToken<AgoraCMDResponseBody<AgoraRtmUserInOutMsg>>() {}.type
            ).data!!
            // Replaced with an empty list so the merge calls below, which read
            // roomStatus.onlineUsers directly, get a list rather than null.
            if (roomStatus.onlineUsers == null) {
                roomStatus.onlineUsers = ArrayList()
            }
            // The total and the per-role counts are reported on every data layer, before any gate.
            listener?.onUserTotalCount(sceneId, roomStatus.total)
            roomStatus.roleDetails?.let { roleDetails ->
                roleDetails.forEach {
                    val role = AgoraRteRole.getRole(it.key)
                    if (role == AgoraRteRole.UNKONW) return@forEach
                    listener?.onUserCountUpdatedByRole(sceneId, role, it.value.toInt())
                }
            }
            // 主数据层，以基础房间内自己为准判断真正的自己
            val localUserId = eduRoom.curLocalUser?.userId
            // 添加在线用户
            val onlineUsers = AgoraCMDDataMergeProcessor.addUserWithOnline(
                dataLayer, localUserId, roomStatus.onlineUsers, sceneId, true
            )
            // 移除离线用户
            val offlineUsers = AgoraCMDDataMergeProcessor.removeUserWithOffline(
                dataLayer, localUserId, roomStatus.offlineUsers, sceneId, listener
            )
            // 根据添加在线用户信息，更新流信息，并返回新增流
            val addedStreams = AgoraCMDDataMergeProcessor.addStreamWithUserOnline(
                dataLayer, roomStatus.onlineUsers, localUserId, sceneId
            )
            // 移除流信息
            val removedStreams = AgoraCMDDataMergeProcessor.removeStreamWithUserOffline(
                dataLayer, localUserId, roomStatus.offlineUsers, sceneId
            )

            // When the gate fails, every merge above has still been applied and only the callbacks
            // are skipped.
            if(isNeedReportCallback(dataLayer)){
                if (onlineUsers.isNotEmpty()) {
                    LogX.i(tag, "onRemoteUsersJoined:${GsonUtil.gson.toJson(onlineUsers)}")
                    // remove self
                    val notSelfOnlineUsers = onlineUsers.filter { user -> user.userId != localUserId }
                    if (notSelfOnlineUsers.isNotEmpty()) {
                        LogX.i(tag, "onRemoteUsersJoinedExSelf:${GsonUtil.gson.toJson(notSelfOnlineUsers)}")
                        listener?.onRemoteUsersJoined(
                            sceneId, notSelfOnlineUsers.map { info -> AgoraRteUserJoinedEvent(info) }
                        )
                    }

                    // For the local user's entry, onLocalUsersJoined fires. A role update is then
                    // reported as MainLayer when the merged info's role differs from
                    // curLocalUser's role.
                    onlineUsers.forEach { info ->
                        if (info.userId == localUserId) {
                            listener?.onLocalUsersJoined(sceneId, info)
                            // 本地用户角色变化
                            val oldRole = info.role
                            val newRole = eduRoom.curLocalUser?.role
                            if(oldRole != newRole){
                                LogX.i(tag, "I'm online , role change")
                                listener?.onUserUpdated(
                                    sceneId, AgoraUserUpdatedEvent(null, arrayListOf(info), AgoraUserUpdatedReason.ROLE),
                                    AgoraDataLayer.MainLayer
                                )
                            }
                        }
                    }
                }
                if (offlineUsers.isNotEmpty()) {
                    LogX.i(tag, "onRemoteUsersLeft: ${GsonUtil.gson.toJson(offlineUsers)}")
                    // remove self
                    val notSelfOfflineUsers = offlineUsers.filter { it.userInfo?.userId != localUserId }
                    if (!notSelfOfflineUsers.isNullOrEmpty()) {
                        LogX.i(tag, "onRemoteUsersLeftExSelf: ${GsonUtil.gson.toJson(notSelfOfflineUsers)}")
                        listener?.onRemoteUsersLeft(sceneId, notSelfOfflineUsers)
                    }
                }
                if(addedStreams.isNotEmpty()){
                    LogX.i(tag, "onRemoteStreamsAdded:${GsonUtil.gson.toJson(addedStreams)}")
                    listener?.onRemoteStreamsAdded(sceneId, addedStreams)
                }
                if(removedStreams.isNotEmpty()){
                    LogX.i(tag, "onRemoteStreamsRemoved:${GsonUtil.gson.toJson(removedStreams)}")
                    listener?.onRemoteStreamsRemoved(sceneId, removedStreams)
                }
            } else {
                LogX.w(tag,"cmd:${response.cmd}，ignore sync layer report callback")
            }
        } else if (response.cmd == AgoraCMDId.UserPropertyChanged.value) {
            LogX.e(tag,"UserPropertiesChanged:22")
            // Single-user property branch. The !! throws when data is missing, and the exception
            // is caught in dispatchMsg.
            val customPropertyChangeEvent = GsonUtil.gson.fromJson<AgoraCMDResponseBody<AgoraCMDUserPropertyRes>>(
                text, object : TypeToken<AgoraCMDResponseBody<AgoraCMDUserPropertyRes>>() {}.type
            ).data!!
            // The operator is read from the same text by getOperatorUser, which reparses it as a
            // room property body.
            val operatorUser = getOperatorUser(dataLayer, text)
            // The merge runs before the layer gate, so the stored user is updated even when
            // nothing is reported.
            val userInfo = AgoraCMDDataMergeProcessor.updateUserProperties(dataLayer, customPropertyChangeEvent, sceneId)
            if(!isNeedReportCallback(dataLayer)) {
                LogX.w(tag,"cmd:${response.cmd}，ignore sync layer report callback")
                return
            }
            if(userInfo != null){
                // When the changed user is the local user, the curLocalUser object is updated as
                // well as the stored user entry.
                if (userInfo.userId == eduRoom.curLocalUser?.userId) {
                    eduRoom.curLocalUser?.let {
                        AgoraCMDDataMergeProcessor.updateUserProperties(it, customPropertyChangeEvent)
                    }
                }
                listener?.onRemoteUserPropertiesUpdated(
                    sceneId,
                    customPropertyChangeEvent.changeProperties,
                    customPropertyChangeEvent.action,
                    userInfo,
                    customPropertyChangeEvent.cause,
                    operatorUser
                )
            }
        } else if (response.cmd == AgoraCMDId.UserPrivatePropertiesChanged.value ||
            response.cmd == AgoraCMDId.UserPropertiesChanged.value){
            // private property take advantage of userproperty mechanism
            if (response.batch != null) {
                // batch data is parsed with gsonX
                LogX.w(tag, "batch data is detected")
                // In the batch path the gate comes before any merge, so an ignored batch leaves
                // stored user properties unchanged. The non-batch path below merges first and then
                // gates.
                if(!isNeedReportCallback(dataLayer)) {
                    LogX.w(tag,"cmd:${response.cmd}，ignore sync layer report callback")
                    return
                }
                // Parsed with gsonX rather than gson. The batch events are read from the body's
                // list, not from data.
                val customPropertyChangeEvent = GsonUtil.gsonX.fromJson<AgoraCMDResponseBody<AgoraCMDUserPropertyRes>>(
                    text, object : TypeToken<AgoraCMDResponseBody<AgoraCMDUserPropertyRes>>() {}.type
                )
                val batchLists = customPropertyChangeEvent.list
                // A null or empty list produces no merge and no callback. The merges also run only
                // inside listener?.let, so with no listener nothing is merged either.
                if (batchLists != null && batchLists.isNotEmpty()) {
                    val first = batchLists[0]
                    listener?.let { l ->
                        val userPropertiesEvents  = batchLists.map { event ->
                            val propertiesEvent = AgoraUserPropertiesEvent()
                            // Each event's user is built from its fromUser, with connector type
                            // NONE and an empty name when fromUser has none.
                            propertiesEvent.user = AgoraRteUserInfo(
                                event.fromUser.userUuid, event.fromUser.userName?:"",
                                AgoraRteRole.getRole(event.fromUser.role),event.fromUser.avatar,
                                AgoraRteRoomConnectorType.NONE, AgoraRtePlatform.getPlatform(event.fromUser.platform))
                            // Each event is merged into the store one at a time while the event
                            // list is built.
                            AgoraCMDDataMergeProcessor.updateBatchUserProperties(dataLayer, event, sceneId)
                            propertiesEvent.changedProperties = event.changeProperties.toMutableMap()
                            propertiesEvent
                        }
                        // Missing batch fields give total 0 and index 0. The index field is filled
                        // from the batch's progress value.
                        val batchIndex = AgoraEventBatch()
                        batchIndex.id = customPropertyChangeEvent.batch?.id
                        batchIndex.total = customPropertyChangeEvent.batch?.total ?: 0
                        batchIndex.index = customPropertyChangeEvent.batch?.progress ?: 0
                        // Action and cause come from the first event only and stand for the whole
                        // batch.
                        var action = first.action
                        // The list-level merge result is passed to the listener as the batch's
                        // properties.
                        var properties = AgoraCMDDataMergeProcessor.updateBatchUserProperties(dataLayer, batchLists,
                            eduRoom.sceneId)
                        var cause = first.cause
                        val rawUser = first.operator
                        // The operator becomes null when it is missing or has an empty userUuid or
                        // userName. Otherwise it is built with connector type NONE.
                        var operator = if (rawUser == null || TextUtils.isEmpty(rawUser.userUuid) || TextUtils.isEmpty(rawUser.userName)) { null } else
                            AgoraRteUserInfo(rawUser.userUuid, rawUser.userName ?: "", AgoraRteRole.getRole(rawUser.role),
                                rawUser.avatar, AgoraRteRoomConnectorType.NONE, AgoraRtePlatform.getPlatform(rawUser.platform))
                        l.onRemoteUserListPropertiesUpdated(
                            eduRoom.sceneId, userPropertiesEvents,batchIndex, action, properties, cause, operator
                        )
                    }
                }
            } else {
                // Single (non-batch) path. A body with no data returns without a callback.
                val customPropertyChangeEvent = GsonUtil.gson.fromJson<AgoraCMDResponseBody<AgoraCMDUserPropertyRes>>(
                    text, object : TypeToken<AgoraCMDResponseBody<AgoraCMDUserPropertyRes>>() {}.type
                ).data ?: return
                val operatorUser = getOperatorUser(dataLayer, text)
                // The merge runs on every layer. The gate for other users comes further down.
                val userInfo = AgoraCMDDataMergeProcessor.updateBatchUserProperties(dataLayer, customPropertyChangeEvent, sceneId)
                if(userInfo != null){
                    // For the local user, curLocalUser is updated and its properties map is
                    // assigned to the main-layer user entries found by both getUserInfo and
                    // getUserInfoById. The local user then reads the same properties in both
                    // places.
                    if (userInfo.userId == eduRoom.curLocalUser?.userId) {
                        eduRoom.curLocalUser?.let {
                            AgoraCMDDataMergeProcessor.updateBatchUserProperties(it, customPropertyChangeEvent)
                            val mainUserAndStream = AgoraUserAndStreamManager.
                            getUserAndStream(AgoraDataLayer.MainLayer, eduRoom.sceneId)
                            mainUserAndStream?.getUserInfo(it.userId)?.let { info ->
                                info.userProperties = it.userProperties
                            }
                            mainUserAndStream?.getUserInfoById(it.userId)?.let { info ->
                                info.userProperties = it.userProperties
                            }
                        }
                    }
                    // 主数据：本人属性采用主数据层上报
                    if(!isMySelf(userInfo.userId) && !isNeedReportCallback(dataLayer)) {
                        LogX.w(tag,"cmd:${response.cmd}，ignore sync layer report callback")
                        return
                    }
                    listener?.onRemoteUserPropertiesUpdated(
                        sceneId,
                        customPropertyChangeEvent.changeProperties,
                        customPropertyChangeEvent.action,
                        userInfo,
                        customPropertyChangeEvent.cause,
                        operatorUser
                    )
                } else {
                    // 未找到用户时，若来自本地用户则更新本地用户属性
                    if (customPropertyChangeEvent.fromUser.userUuid == eduRoom.curLocalUser?.userId) {
                        eduRoom.curLocalUser?.let {
                            AgoraCMDDataMergeProcessor.updateBatchUserProperties(it, customPropertyChangeEvent)
                            // 主数据：本人属性采用主数据层上报
                            if(!isMySelf(it.userId) && !isNeedReportCallback(dataLayer)) {
                                LogX.w(tag,"cmd:${response.cmd}，ignore sync layer report callback")
                                return
                            }
                            listener?.onRemoteUserPropertiesUpdated(
                                sceneId,
                                customPropertyChangeEvent.changeProperties,
                                customPropertyChangeEvent.action,
                                it,
                                customPropertyChangeEvent.cause,
                                operatorUser
                            )
                        }
                    }
                }
            }
        } else if (response.cmd == AgoraCMDId.LayerUpdated.value) { // 更新数据同步层级
            // Layer updated branch. Only the "additional" scope is checked. Added fires before
            // removed, and both can fire for one message.
            val data = GsonUtil.parseToObject<AgoraCMDResponseBody<AgoraSyncInfosData>>(text,
                object : TypeToken<AgoraCMDResponseBody<AgoraSyncInfosData>>() {}.type)
                ?.data?: return
            if(data.syncScopes?.contains("additional") == true){
                listener?.onLocalExDataSyncTypeAdded(
                    sceneId, AgoraRteExDataSyncTypeUtils.getExDataSyncTypeInfo()
                )
            }
            if(data.desyncScopes?.contains("additional") == true){
                listener?.onLocalExDataSyncTypeRemoved(
                    sceneId, AgoraRteExDataSyncTypeUtils.getExDataSyncTypeInfo()
                )
            }
        } else if (response.cmd == AgoraCMDId.UserUpdated.value) {
            // User subscription branch. A body that fails to parse or has no data returns
            // silently.
            val subscribeData =
                GsonUtil.parseToObject<AgoraCMDResponseBody<AgoraCMDUserSubscription>>(
                    text, object : TypeToken<AgoraCMDResponseBody<AgoraCMDUserSubscription>>() {}.type
                )?.data
                ?: return

            // Two operator forms are built. operator, from getOperatorUser, goes into the synced
            // and desynced events. operatorUser, from AgoraConvert, is passed into the merge
            // calls.
            val operator = getOperatorUser(dataLayer, text)
            val operatorUser = AgoraConvert.getOperatorUser(dataLayer, sceneId, subscribeData.operator)
            val addUserList = ArrayList<AgoraCMDUserSubscriptionUserInfo>()
            val removeUserList = ArrayList<AgoraCMDUserSubscriptionUserInfo>()

            // A subscribe value of 0 or 1 picks the list. Any other value leaves that user out of
            // both lists.
            subscribeData.users.forEach {
                when(it.subscribe){
                    0 -> { removeUserList.add(it) } // 取消关注
                    1 -> { addUserList.add(it) } // 主动关注用户
                }
            }
            val localUserId = eduRoom.curLocalUser?.userId
            // The merge calls get the listener and the report decision, and run on every layer.
            // The onRemoteUsersSynced and onRemoteUsersDesynced calls below are gated separately.
            val addList = AgoraCMDDataMergeProcessor.addUserSubscriptionInfo(
                dataLayer, localUserId, listener, operatorUser, subscribeData.cause, addUserList, sceneId,
                isNeedReportCallback(dataLayer)
            )
            val removeList = AgoraCMDDataMergeProcessor.removeUserSubscriptionInfo(
                dataLayer, eduRoom.curLocalUser?.userId, listener, operatorUser, subscribeData.cause, removeUserList, sceneId,
                isNeedReportCallback(dataLayer)
            )
            if(!isNeedReportCallback(dataLayer)) {
                LogX.w(tag,"cmd:${response.cmd}，ignore sync layer report callback")
                return
            }
            if (addList.isNotEmpty()) {
                listener?.onRemoteUsersSynced(sceneId,
                    addList.map { AgoraRteUserBaseSyncedEvent(it, operator) }
                )
            }
            if (removeList.isNotEmpty()) {
                listener?.onRemoteUsersDesynced(sceneId,
                    removeList.map { AgoraRteUserBaseSyncedEvent(it, operator) }
                )
            }
        } else if (response.cmd == AgoraCMDId.StreamStateChange.value ||
            response.cmd == AgoraCMDId.StreamsStateChange.value) {  // 单流信息变化 / 多流信息变化
            LogX.i(tag, "stream state change")
            // A single-stream message is wrapped into the multi-stream shape, so one loop handles
            // both cmds.
            val streamInfoRes = if (response.cmd == AgoraCMDId.StreamStateChange.value) {
                // 转换gson同streams：[]
                val singleStreamInfoRes = GsonUtil.gson.fromJson<AgoraCMDResponseBody<AgoraCMDStreamActionMsg>>(
                    text, object : TypeToken<AgoraCMDResponseBody<AgoraCMDStreamActionMsg>>() {}.type
                ).data!!
                AgoraCMDStreamsActionMsg(mutableListOf(AgoraConvert.convertCMDStreamRes(singleStreamInfoRes)),
                    singleStreamInfoRes.operator)
            } else {
                GsonUtil.gson.fromJson<AgoraCMDResponseBody<AgoraCMDStreamsActionMsg>>(
                    text, object : TypeToken<AgoraCMDResponseBody<AgoraCMDStreamsActionMsg>>() {}.type
                ).data!!
            }
            // The operator is resolved once and shared by every stream event in this message.
            val operator = AgoraConvert.convertUserInfo(dataLayer, sceneId, null, streamInfoRes.operator)
            val removeStreams = ArrayList<AgoraRteStreamEvent>()
            val addStreams = ArrayList<AgoraRteStreamEvent>()
            val modifyStreams = ArrayList<AgoraRteStreamEvent>()
            // Add and Modify are handled the same way, and the event is sorted by whether the
            // stream existed before this message. Remove goes to its own merge call. Any other
            // action value is skipped.
            streamInfoRes.streams.forEach { streamRes ->
                if (streamRes.action == AgoraCMDStreamAction.Add.value
                    || streamRes.action == AgoraCMDStreamAction.Modify.value) {
                    // 先获取是否是已经存在的流，是的话是modify
                    val isExist = AgoraUserAndStreamManager.getUserAndStream(dataLayer, sceneId)?.
                    isExist(streamRes.streamUuid)
                    // isExist is read before this merge, so it reflects the state before the
                    // message. A null result, when the layer has no store, sorts the event as
                    // added.
                    val stream = AgoraCMDDataMergeProcessor.addOrUpdateStreamWithAction(
                        dataLayer, streamRes, sceneId
                    )
                    val event = AgoraRteStreamEvent(stream, operator)
                    if (isExist == true) {
                        modifyStreams.add(event)
                    } else {
                        addStreams.add(event)
                    }
                } else if (streamRes.action == AgoraCMDStreamAction.Remove.value) {
                    val stream = AgoraCMDDataMergeProcessor.removeStreamWithAction(dataLayer, streamRes, sceneId)
                    removeStreams.add(AgoraRteStreamEvent(stream, operator))
                }
            }
            // All stream merges have been applied by this point, and only the callbacks depend on
            // the layer.
            if(!isNeedReportCallback(dataLayer)){
                LogX.w(tag,"cmd:${response.cmd}，ignore sync layer report callback")
                return
            }
            // Callbacks fire in the order added, removed, updated, and an empty group is skipped.
            if (addStreams.isNotEmpty()) {
                LogX.e(tag, "onRemoteStreamsAdded")
                listener?.onRemoteStreamsAdded(sceneId, addStreams)
            }
            if (removeStreams.isNotEmpty()) {
                LogX.e(tag, "onRemoteStreamsRemoved")
                listener?.onRemoteStreamsRemoved(sceneId, removeStreams)
            }
            if (modifyStreams.isNotEmpty()) {
                LogX.e(tag, "onRemoteStreamsUpdated")
                listener?.onRemoteStreamsUpdated(sceneId, modifyStreams)
            }
        } else if (response.cmd == AgoraCMDId.StreamLayer.value) {  // 媒体流层级变化
            // A null body or null data returns without a callback.
            val data = GsonUtil.gson.fromJson<AgoraCMDResponseBody<AgoraCMDStreamLayer>>(
                text, object : TypeToken<AgoraCMDResponseBody<AgoraCMDStreamLayer>>() {}.type
            )?.data ?: return

            // A null streamLayer reports nothing. Otherwise one event carries the stream id and
            // the layer converted with toInt.
            data.streamLayer?.let {
                listener?.onPublishStreamLayerChanged(
                    sceneId, listOf(AgoraRteStreamLayerEvent(data.streamUuid, it.toInt()))
                )
            }
        }
    }

    /**
     * 获取操作者用户
     *
     * @param text RTM json
     * @return 操作者处理的用户
     */
    fun getOperatorUser(layer: AgoraDataLayer, text: String): AgoraBaseUserInfo?{
        // The text is parsed as a room property body only to read its operator field. The !!
        // throws when data is missing, and callers rely on dispatchMsg to catch it.
        val propertyChangeEvent = GsonUtil.gson.fromJson<AgoraCMDResponseBody<AgoraCMDRoomPropertyRes>>(
            text, object : TypeToken<AgoraCMDResponseBody<AgoraCMDRoomPropertyRes>>() {}.type
        ).data!!
        val operator = propertyChangeEvent.operator ?: return null
        // An operator whose role AgoraConvert does not support yields null before any store
        // lookup.
        if(!AgoraConvert.isSupportedRole(operator.role)){
            return null
        }
        // 填充头像和平台
        AgoraUserAndStreamManager.getUserAndStream(layer, sceneId)?.let {
            // Without a userUuid nothing is looked up. A known user's stored platform and avatar
            // replace the values from the message.
            val userInfo = if (TextUtils.isEmpty(operator.userUuid)) null else it.getUserInfo(operator.userUuid)
            // When a stored user with the operator's userUuid exists on this layer, its platform
            // value and avatar replace those in the parsed operator.
            userInfo?.let { user ->
                operator.platform = user.platform.value
                operator.avatar = user.avatar
            }
        }
        // The check runs after the lookup, so an operator with no userUuid or userName gives null
        // even if the store has a matching user.
        if (TextUtils.isEmpty(operator.userUuid) || TextUtils.isEmpty(operator.userName)) {
            return null
        }
        // A null userName cannot reach this point because of the check above. The ?: "" is there
        // only for the type.
        return AgoraBaseUserInfo(operator.userUuid, operator.userName ?: "",
            AgoraRteRole.getRole(operator.role), operator.avatar, AgoraRteRoomConnectorType.getConnectorType(operator.connectorType),
            AgoraRtePlatform.getPlatform(operator.platform))
    }
}
