/*
 * Merges server command payloads about users, subscriptions, streams and properties into the
 * per-layer, per-scene user and stream cache reached through AgoraUserAndStreamManager, and
 * returns the resulting users, streams or events. Each method turns the payload into
 * AgoraRteUserInfo or AgoraRteStreamInfo objects, writes them into the cache for the given layer
 * and scene, and then returns them or reports them through an AgoraCMDListener. The local user is
 * a special case throughout: its online data is stored in MainLayer whatever layer is passed, and
 * offline or unsubscribe payloads never remove it. Property changes come in two forms: flat
 * top-level set/remove, and dot-separated key paths that create or walk nested maps.
 */
package io.agora.agoracore.rte2.cmd

import io.agora.agoracore.rte2.cmd.bean.AgoraCMDRoomPropertyRes
import io.agora.agoracore.rte2.cmd.bean.AgoraCMDStreamRes
import io.agora.agoracore.rte2.cmd.bean.AgoraCMDUserPropertyRes
import io.agora.agoracore.rte2.cmd.bean.AgoraCMDUserStateMsg
import io.agora.agoracore.rte2.cmd.bean.AgoraCMDUserSubscriptionUserInfo
import io.agora.agoracore.rte2.cmd.bean.AgoraOfflineUserInfo
import io.agora.agoracore.rte2.cmd.bean.AgoraOnlineUserInfo
import io.agora.agoracore.rte2.cmd.bean.AgoraPropertyChangeType
import io.agora.agoracore.rte2.cmd.bean.AgoraUserLeftReason
import io.agora.agoracore.rte2.pub.bean.AgoraBaseUserInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRtePlatform
import io.agora.agoracore.rte2.pub.bean.AgoraRteRole
import io.agora.agoracore.rte2.pub.bean.AgoraRteRoomConnectorType
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserLeftEvent
import io.agora.agoracore.rte2.utils.AgoraConvert
import io.agora.agoracore.rte2.utils.AgoraDataLayer
import io.agora.agoracore.rte2.utils.AgoraUserAndStreamManager
import io.agora.agoracore.rte2.utils.LogX

/**
 * Holds no instance state; every helper lives in the companion object and works only on the cache
 * and the arguments it is given.
 */
class AgoraCMDDataMergeProcessor: AgoraCMDProcessor() {

    companion object {

        const val TAG = "CMDDataMergeProcessor"

        /**
         * Removes remote offline users from layer and returns their left events. The local user is
         * neither removed nor returned; it is only reported through onLocalUsersLeft, with KICKOUT
         * when its type says so and LEAVEROOM otherwise.
         */
        @Synchronized
        fun removeUserWithOffline(layer: AgoraDataLayer,localUserUuid: String?, offlineUserList: List<AgoraOfflineUserInfo>, sceneId: String, listener: AgoraCMDListener?=null): MutableList<AgoraRteUserLeftEvent> {
            val validUserInfoList = mutableListOf<AgoraRteUserLeftEvent>()
            offlineUserList.forEach { item ->
                if(localUserUuid != item.userUuid) {
                    // The user is built from the offline payload, not looked up in the cache, so
                    // the left event carries the name, role and properties that were sent.
                    val user = AgoraRteUserInfo(item.userUuid, item.userName?:"", AgoraRteRole.getRole(item.role),
                        AgoraConvert.getAvatar(item.userProperties), AgoraRteRoomConnectorType.getConnectorType(item.connectorType), AgoraRtePlatform.getPlatform(item.userProperties))
                    user.userProperties = item.userProperties?.toMutableMap()
                    // The operator is resolved against the same layer and scene before the user is
                    // removed below.
                    val operator = AgoraConvert.getOperatorUser(layer, sceneId, item.operator)
                    val userEvent = AgoraRteUserLeftEvent(user, item.userProperties, operator)
                    validUserInfoList.add(userEvent)
                    // Removal comes after the event is recorded, so the returned list still holds
                    // users even if the cache had no entry for them.
                    AgoraUserAndStreamManager.removeUserInfo(layer, sceneId, user)
                }else{
                    listener?.onLocalUsersLeft(sceneId, if (item.type == AgoraUserLeftReason.KICKOUT.value) AgoraUserLeftReason.KICKOUT else AgoraUserLeftReason.LEAVEROOM)
                }
            }
            return validUserInfoList
        }

        /**
         * Converts online users, stores each in the cache and returns them in input order.
         * Local-user entries go to MainLayer; all others go to the given layer.
         */
        @Synchronized
        fun addUserWithOnline(layer: AgoraDataLayer, localUserUuid: String?, onlineUserList: List<AgoraOnlineUserInfo>, sceneId: String, isUseLastProperties: Boolean = true): MutableList<AgoraRteUserInfo> {
            val validUserInfoList = mutableListOf<AgoraRteUserInfo>()
            onlineUserList.forEach { item ->
                val roleFlag = AgoraRteRole.getRole(item.role)
                val user =AgoraRteUserInfo(item.userUuid, item.userName?:"", roleFlag, AgoraConvert.getAvatar(item.userProperties),
                    AgoraRteRoomConnectorType.getConnectorType(item.connectorType), AgoraRtePlatform.getPlatform(item.userProperties))
                user.userProperties = item.userProperties?.toMutableMap()
                // When isUseLastProperties is set, a rejoining local user keeps the properties
                // already cached in MainLayer instead of the incoming ones. Avatar and platform
                // are recomputed from them, while name and role still come from the payload. If
                // MainLayer has no such user, the incoming properties stay.
                if(isUseLastProperties && localUserUuid == item.userUuid) {
                    val userProperties = AgoraUserAndStreamManager.getUserAndStream(AgoraDataLayer.MainLayer,sceneId)?.getUserInfo(localUserUuid)?.userProperties
                    userProperties?.let {
                        user.userProperties = it
                        user.avatar = AgoraConvert.getAvatar(it)
                        user.platform = AgoraRtePlatform.getPlatform(it)
                    }
                }
                validUserInfoList.add(user)
                // This store happens even when the entry already exists, so a repeated online
                // message for the same uuid refreshes the cached user.
                if(localUserUuid == item.userUuid) {
                    AgoraUserAndStreamManager.addUserInfo(AgoraDataLayer.MainLayer,sceneId, user)
                }else{
                    AgoraUserAndStreamManager.addUserInfo(layer,sceneId, user)
                }
            }
            return validUserInfoList
        }

        /**
         * Unlike the removal counterpart, the local user is included here and stored in the given
         * layer. Its cached properties in that same layer, not MainLayer, take precedence over the
         * incoming ones.
         */
        fun addUserSubscriptionInfo(layer: AgoraDataLayer, localUserUuid: String?, listener: AgoraCMDListener?,operatorUser:AgoraBaseUserInfo?, cause:Map<String, Any>?, subscription: List<AgoraCMDUserSubscriptionUserInfo>, sceneId: String, isNeedReportCallback: Boolean): List<AgoraRteUserInfo> {
            val addStreamEventList = mutableListOf<AgoraRteStreamEvent>()
            val updateStreamEventList = mutableListOf<AgoraRteStreamEvent>()
            val result = mutableListOf<AgoraRteUserInfo>()
            subscription.forEach { userInfo ->
                val roleFlag = AgoraRteRole.getRole(userInfo.role)
                val user =AgoraRteUserInfo(userInfo.userUuid, userInfo.userName, roleFlag, AgoraConvert.getAvatar(userInfo.userProperties),
                    AgoraRteRoomConnectorType.getConnectorType(userInfo.connectorType), AgoraRtePlatform.getPlatform(userInfo.userProperties))
                user.userProperties = userInfo.userProperties?.toMutableMap()
                if(user.userId == localUserUuid) {
                    val userProperties = AgoraUserAndStreamManager.getUserAndStream(layer,sceneId)?.getUserInfo(localUserUuid)?.userProperties
                    userProperties?.let {
                        user.userProperties = it
                        user.avatar = AgoraConvert.getAvatar(it)
                        user.platform = AgoraRtePlatform.getPlatform(it)
                    }
                }
                result.add(user)
                AgoraUserAndStreamManager.addUserInfo(layer,sceneId, user)
                // Every stream gets this user as owner, so the streams always match the user just
                // stored.
                val streamList = getStreamList(user, userInfo)
                streamList.forEach{
                    // The result of addStreamInfo picks the event kind. Exactly true counts as an
                    // update; false or null counts as a new stream.
                    if(AgoraUserAndStreamManager.addStreamInfo(layer, sceneId, it) != true){
                        addStreamEventList.add(AgoraRteStreamEvent(it,operatorUser,cause))
                    }else{
                        updateStreamEventList.add(AgoraRteStreamEvent(it,operatorUser,cause))
                    }
                }
            }

            // Callbacks fire only when requested and only for non-empty lists. Added streams are
            // reported before updated ones, and both use the same operator and cause.
            if (isNeedReportCallback){
                if (addStreamEventList.isNotEmpty()){
                    LogX.i(TAG, "removeUserSubscriptionInfo event size: ${addStreamEventList.size}")
                    listener?.onRemoteStreamsAdded(sceneId, addStreamEventList)
                }
                if(updateStreamEventList.isNotEmpty()){
                    LogX.i(TAG, "UserSubscriptionInfo onRemoteStreamsUpdated event size: ${updateStreamEventList.size}")
                    listener?.onRemoteStreamsUpdated(sceneId, updateStreamEventList)
                }
            }

            return result
        }

        /**
         * Entries for the local user are skipped entirely: no user is returned, no cache entry is
         * removed and no stream event is made for it.
         */
        fun removeUserSubscriptionInfo(layer: AgoraDataLayer, localUserUuid: String?, listener: AgoraCMDListener?,operatorUser:AgoraBaseUserInfo?, cause:Map<String, Any>?, removed: List<AgoraCMDUserSubscriptionUserInfo>, sceneId: String, isNeedReportCallback: Boolean): List<AgoraRteUserInfo> {
            val userList = mutableListOf<AgoraRteUserInfo>()
            val removeStreamEventList = mutableListOf<AgoraRteStreamEvent>()
            removed.forEach {userInfo ->
                if (userInfo.userUuid != localUserUuid) {
                    val roleFlag = AgoraRteRole.getRole(userInfo.role)
                    val user = AgoraRteUserInfo(userInfo.userUuid, userInfo.userName, roleFlag, AgoraConvert.getAvatar(userInfo.userProperties),
                        AgoraRteRoomConnectorType.getConnectorType(userInfo.connectorType), AgoraRtePlatform.getPlatform(userInfo.userProperties))
                    user.userProperties = userInfo.userProperties?.toMutableMap()
                    userList.add(user)
                    AgoraUserAndStreamManager.removeUserInfo(layer, sceneId, user)
                    getStreamList(user,userInfo).forEach {streamInfo ->
                        AgoraUserAndStreamManager.getUserAndStream(layer, sceneId)?.removeStreamInfo(streamInfo)
                        removeStreamEventList.add(AgoraRteStreamEvent(streamInfo,operatorUser,cause))
                    }
                }
            }

            // A single onRemoteStreamsRemoved call covers all users in the payload, and only when
            // at least one stream was listed.
            if (isNeedReportCallback && removeStreamEventList.isNotEmpty()){
                LogX.i(TAG, "removeUserSubscriptionInfo event size: ${removeStreamEventList.size}")
                listener?.onRemoteStreamsRemoved(sceneId, removeStreamEventList)
            }

            return userList
        }

        /**
         * A null streams list yields an empty list. Otherwise there is one converted stream per
         * entry, in payload order, each owned by owner.
         */
        fun getStreamList(owner: AgoraRteUserInfo,info: AgoraCMDUserSubscriptionUserInfo):MutableList<AgoraRteStreamInfo>{
            val streamList = mutableListOf<AgoraRteStreamInfo>()
            info.streams?.forEach {stream ->
                streamList.add(AgoraConvert.convertStreamInfo(owner, stream))
            }
            return streamList
        }

        /**
         * A cached user, if present, has its name, id and role overwritten in place. The returned
         * list always holds exactly one user freshly converted from the message, whether or not a
         * cached entry was found.
         */
        fun getModifiedUser(layer: AgoraDataLayer, sceneId: String, cmdUserStateMsg: AgoraCMDUserStateMsg):MutableList<AgoraRteUserInfo>{
            AgoraUserAndStreamManager.getUserAndStream(layer,sceneId)?.getUserInfo(cmdUserStateMsg.userUuid)?.apply {
                userName = cmdUserStateMsg.userName
                userId = cmdUserStateMsg.userUuid
                role = AgoraRteRole.getRole(cmdUserStateMsg.role)
            }
            val modifiedUser = mutableListOf<AgoraRteUserInfo>()
            modifiedUser.add(AgoraConvert.convertUserInfo(cmdUserStateMsg))
            return modifiedUser
        }

        /**
         * Returns null when the scene or a user whose id matches the sender's uuid is missing.
         * Otherwise it applies the change to the first match and returns that cached instance.
         */
        fun updateUserProperties(layer: AgoraDataLayer, cmdUserPropertyRes: AgoraCMDUserPropertyRes, sceneId: String): AgoraRteUserInfo? {
            val userList = AgoraUserAndStreamManager.getUserAndStream(layer, sceneId)?.getUserList()
            val userInfo = userList?.firstOrNull {
                it.userId == cmdUserPropertyRes.fromUser.userUuid
            }
            userInfo?.let {
                return updateUserProperties(it, cmdUserPropertyRes)
            }
            return null
        }

        /**
         * Applies a flat change: each key is set or removed at the top level of userProperties,
         * with no dot-path handling. The passed object is mutated in place and returned. A null
         * property map or an action other than Upsert or Delete leaves it unchanged.
         */
        fun updateUserProperties(userInfo: AgoraRteUserInfo, changedProperties: AgoraCMDUserPropertyRes): AgoraRteUserInfo {
            val user = userInfo
            changedProperties.changeProperties.entries.forEach {
                if(changedProperties.action == AgoraPropertyChangeType.Upsert.value){
                    user.userProperties?.set(it.key, it.value)
                }else if(changedProperties.action == AgoraPropertyChangeType.Delete.value) {
                    user.userProperties?.remove(it.key)
                }
            }
            return user
        }

        /**
         * Changes are keyed by sender uuid, so a later entry for the same uuid replaces an earlier
         * one. Only users already cached are updated, and they are returned in cache order;
         * payload entries for unknown users are dropped.
         */
        fun updateBatchUserProperties(layer: AgoraDataLayer, cmdUsers: MutableList<AgoraCMDUserPropertyRes>, sceneId: String): MutableList<AgoraRteUserInfo> {
            val userList = AgoraUserAndStreamManager.getUserAndStream(layer, sceneId)?.getUserList()
            val cmdUsersMap = hashMapOf<String, AgoraCMDUserPropertyRes>()
            cmdUsers.forEach {
                cmdUsersMap[it.fromUser.userUuid] = it
            }
            val validUserList = mutableListOf<AgoraRteUserInfo>()
            userList?.forEach {
                if(cmdUsersMap.containsKey(it.userId) && cmdUsersMap[it.userId] != null) {
                    cmdUsersMap[it.userId]?.let {res ->
                        updateBatchUserProperties(it, res)?.let {user ->
                            validUserList.add(user)
                        }
                    }
                }
            }
            return validUserList
        }

        /**
         * Stops at the first cached user whose id matches the sender and returns it after the
         * key-path update; returns null if the scene or user is missing.
         */
        fun updateBatchUserProperties(layer: AgoraDataLayer, cmdUserPropertyRes: AgoraCMDUserPropertyRes, sceneId: String): AgoraRteUserInfo? {
            val userList = AgoraUserAndStreamManager.getUserAndStream(layer, sceneId)?.getUserList()
            userList?.forEach {
                if(cmdUserPropertyRes.fromUser.userUuid == it.userId) {
                    return updateBatchUserProperties(it, cmdUserPropertyRes)
                }
            }
            return null
        }

        /**
         * Unpacks the action and changed map so the key-path logic below serves both batch entry
         * points.
         */
        fun updateBatchUserProperties(userInfo: AgoraRteUserInfo, newPropertyData: AgoraCMDUserPropertyRes): AgoraRteUserInfo {
            return updateBatchUserProperties(userInfo, newPropertyData.action, newPropertyData.changeProperties)
        }

        /**
         * Each key is applied as a dot-separated path into userProperties, mutating the given
         * object in place. Example for Upsert "a.b" on {}: "a" gets a new map, then "a.b" is
         * created, and the final write leaves {a:{b:value}}. A non-map found on the way is
         * replaced by a new map.
         */
        fun updateBatchUserProperties(userInfo: AgoraRteUserInfo, action: Int, changedProperties: Map<String, Any>): AgoraRteUserInfo {
            val result = userInfo
            for (it in changedProperties.entries) {
                // Walks the dot-separated key down to the map that holds its last segment
                var obj = mutableMapOf<String, Any>()
                // A synthetic "root" entry lets the first segment be resolved with the same
                // parent-lookup step as every deeper one.
                var lastPath = "root"
                // When userProperties is null, obj stays a throwaway map, so the final write or
                // remove below changes nothing on the user.
                result.userProperties?.let { properties ->
                    obj[lastPath] = properties
                    val paths = it.key.split(".")
                    for (path in paths) {
                        if(action == AgoraPropertyChangeType.Upsert.value) {
                            if (obj[lastPath] !is MutableMap<*, *>) {
                                obj[lastPath] = mutableMapOf<String, Any>()
                            }
                            val target = obj[lastPath]
                            (target as? MutableMap<String, Any>)?.let { map ->
                                if (map[path] == null) {
                                    // An empty placeholder is made even for the last segment; the
                                    // value written after the loop replaces it.
                                    map[path] = mutableMapOf<String, Any>()
                                }
                                // obj is now the parent of the current segment, and lastPath moves
                                // to that segment below, so after the loop obj[lastPath] names the
                                // final key.
                                obj = map
                            }
                        } else if(action == AgoraPropertyChangeType.Delete.value) {
                            val target = obj[lastPath]
                            if (target != null){
                                // A non-map parent is treated as an empty map, so its child lookup
                                // fails and the delete leaves it untouched.
                                val map = target as? MutableMap<String, Any> ?: mutableMapOf()
                                val childTarget = map[path]
                                if(childTarget != null) {
                                    obj = map
                                } else {
                                    obj = mutableMapOf() // missing or under a non-map: the delete removes nothing
                                }
                            }
                        }
                        lastPath = path
                    }
                }

                // At this point obj is the map holding the last segment. Example: for Delete "a.b"
                // on {a:{b:1}}, obj is {b:1} and lastPath is "b", so the result is {a:{}}.
                if(action == AgoraPropertyChangeType.Upsert.value){
                    obj[lastPath] = it.value
                }else if(action == AgoraPropertyChangeType.Delete.value) {
                    obj.remove(lastPath)
                }
            }
            return result
        }

        /**
         * Builds one event per stream of every online user, local user included. Events carry no
         * operator, and streams are stored in MainLayer for the local user and in the given layer
         * otherwise.
         */
        @Synchronized
        fun addStreamWithUserOnline(layer: AgoraDataLayer, onlineUserList: List<AgoraOnlineUserInfo>, localUserUuid: String?, sceneId: String): List<AgoraRteStreamEvent> {
            val validStreamList = mutableListOf<AgoraRteStreamEvent>()
            onlineUserList.forEach { item ->
                val roleFlag = AgoraRteRole.getRole(item.role)
                // The owner is a plain AgoraBaseUserInfo from the payload. No user entry is
                // written here, so this only keeps the stream cache in step.
                val user = AgoraBaseUserInfo(item.userUuid, item.userName?:"", roleFlag, AgoraConvert.getAvatar(item.userProperties),
                    AgoraRteRoomConnectorType.getConnectorType(item.connectorType), AgoraRtePlatform.getPlatform(item.userProperties))
                item.streams?.forEach {
                    val streamInfo = AgoraRteStreamInfo(
                        streamId = it.streamUuid, streamName = it.streamName,
                        videoSourceType = AgoraConvert.convertVideoSourceType(it.videoSourceType),
                        audioSourceType = AgoraConvert.convertAudioSourceType(it.audioSourceType),
                        videoSourceState = AgoraConvert.convertMediaSourceState(it.videoSourceState),
                        audioSourceState = AgoraConvert.convertMediaSourceState(it.audioSourceState),
                        videoState = AgoraConvert.convertMediaState(it.videoState),
                        audioState = AgoraConvert.convertMediaState(it.audioState),
                        owner = user, updateTime = it.updateTime, videoSourceId = it.videoSourceUuid,
                        audioSourceId = it.audioSourceUuid, connectorType = AgoraRteRoomConnectorType.getConnectorType(it.connectorType)
                    )
                    validStreamList.add(AgoraRteStreamEvent(streamInfo, null))
                    if(localUserUuid == item.userUuid) {
                        AgoraUserAndStreamManager.addStreamInfo(AgoraDataLayer.MainLayer,sceneId, streamInfo)
                    }else{
                        AgoraUserAndStreamManager.addStreamInfo(layer,sceneId, streamInfo)
                    }
                }
            }
            return validStreamList
        }

        /**
         * Mirrors the online case for departures. It skips the local user, attaches the operator
         * resolved for each user to every one of that user's stream events, and removes each
         * stream from the given layer.
         */
        fun removeStreamWithUserOffline(layer: AgoraDataLayer, localUserUuid: String?, offlineUserList: List<AgoraOfflineUserInfo>, sceneId: String): List<AgoraRteStreamEvent> {
            val validStreamList = mutableListOf<AgoraRteStreamEvent>()
            offlineUserList.forEach { item ->
                if(localUserUuid != item.userUuid) {
                    val roleFlag = AgoraRteRole.getRole(item.role)
                    val user = AgoraBaseUserInfo(item.userUuid, item.userName?:"", roleFlag, AgoraConvert.getAvatar(item.userProperties),
                        AgoraRteRoomConnectorType.getConnectorType(item.connectorType), AgoraRtePlatform.getPlatform(item.userProperties))
                    val operator = AgoraCMDProcessor.getOperator(layer, sceneId,item.operator, user)
                    item.streams?.forEach {
                        val streamInfo = AgoraRteStreamInfo(
                            streamId = it.streamUuid, streamName = it.streamName,
                            videoSourceType = AgoraConvert.convertVideoSourceType(it.videoSourceType),
                            audioSourceType = AgoraConvert.convertAudioSourceType(it.audioSourceType),
                            videoSourceState = AgoraConvert.convertMediaSourceState(it.videoSourceState),
                            audioSourceState = AgoraConvert.convertMediaSourceState(it.audioSourceState),
                            videoState = AgoraConvert.convertMediaState(it.videoState),
                            audioState = AgoraConvert.convertMediaState(it.audioState),
                            owner = user, updateTime = it.updateTime, videoSourceId = it.videoSourceUuid,
                            audioSourceId = it.audioSourceUuid, connectorType = AgoraRteRoomConnectorType.getConnectorType(it.connectorType)
                        )
                        validStreamList.add(AgoraRteStreamEvent(streamInfo,operator))
                        AgoraUserAndStreamManager.removeStreamInfo(layer,sceneId, streamInfo)
                    }
                }
            }
            return validStreamList
        }

        /**
         * Converts the payload and stores it in the scene container. When the scene is missing,
         * nothing is stored, but the converted stream is still returned.
         */
        fun addOrUpdateStreamWithAction(layer: AgoraDataLayer, streamRes: AgoraCMDStreamRes, sceneId: String): AgoraRteStreamInfo {
            val streamInfo = AgoraConvert.convertStreamInfo(layer, sceneId, streamRes)
            AgoraUserAndStreamManager.getUserAndStream(layer,sceneId)?.addStreamInfo(streamInfo)
            return streamInfo
        }

        /**
         * Removes through the scene container when it exists and always returns the converted
         * stream, so callers can report it either way.
         */
        fun removeStreamWithAction(layer: AgoraDataLayer, streamRes: AgoraCMDStreamRes, sceneId: String): AgoraRteStreamInfo {
            val streamInfo = AgoraConvert.convertStreamInfo(layer, sceneId, streamRes)
            AgoraUserAndStreamManager.getUserAndStream(layer,sceneId)?.removeStreamInfo(streamInfo)
            return streamInfo
        }

        /**
         * Flat room-property merge: whole top-level keys are set or removed, and dotted keys are
         * used as literal keys. A null map or an unknown action changes nothing.
         */
        fun updateRoomProperties(sceneProperties: MutableMap<String, Any>?, event: AgoraCMDRoomPropertyRes) {
            event.changeProperties.entries?.forEach {
                if(event.action == AgoraPropertyChangeType.Upsert.value) {
                    sceneProperties?.set(key = it.key, value = it.value)
                }else if(event.action == AgoraPropertyChangeType.Delete.value) {
                    sceneProperties?.remove(key = it.key)
                }
            }
        }

        /**
         * Dot-path room-property merge. The whole batch runs while holding the map's own monitor,
         * so concurrent key-path updates on the same map are serialized.
         */
        fun updateRoomPropertiesByKeyPath(sceneProperties: MutableMap<String, Any>?, event: AgoraCMDRoomPropertyRes) {
            sceneProperties?.let {
                synchronized(it){
                    event.changeProperties.entries?.forEach {entry ->
                            val keys = entry.key.split(".")
                            // targetMap moves down one level for each existing nested map, and the
                            // final write happens relative to it.
                            var targetMap = sceneProperties
                            val notExistsKeys = mutableListOf<String>()
                            val iterator = keys.iterator()
                            while (iterator.hasNext()){
                                val key = iterator.next()
                                val target = targetMap?.get(key)
                                // A non-map before the last segment counts as missing.
                                if(target is MutableMap<*, *> || (target != null && !iterator.hasNext())) {
                                    // A map at the last segment is itself replaced by the new
                                    // value on Upsert, or removed on Delete.
                                    if (target is MutableMap<*, *>){
                                        if(!iterator.hasNext()){
                                            if(event.action == AgoraPropertyChangeType.Upsert.value) {
                                                targetMap?.set(key = key, value = entry.value)
                                            }else if(event.action == AgoraPropertyChangeType.Delete.value) {
                                                targetMap?.remove(key = key)
                                            }
                                        }else{
                                            targetMap = target as MutableMap<String, Any>
                                        }
                                    }else{
                                        // A non-map value at the last segment is overwritten or
                                        // removed under this segment's key.
                                        if(event.action == AgoraPropertyChangeType.Upsert.value){
                                            targetMap?.set(key = key, value = entry.value)
                                        }else if(event.action == AgoraPropertyChangeType.Delete.value) {
                                            targetMap?.remove(key = key)
                                        }
                                    }
                                }else {
                                    // On Upsert, the first missing segment and every remaining one
                                    // are collected. This drains the iterator, so the walk ends
                                    // with targetMap as the deepest existing map on the path.
                                    // A Delete ends here: the path does not exist.
                                    if (event.action == AgoraPropertyChangeType.Upsert.value) {
                                        notExistsKeys.add(key)
                                        while (iterator.hasNext()) {
                                            notExistsKeys.add(iterator.next())
                                        }
                                    } else {
                                        break
                                    }
                                }
                            }
                            // Missing keys are wrapped into new maps from the innermost key outwards
                            if(notExistsKeys.isNotEmpty()) {
                                notExistsKeys.reverse()
                                var value = entry.value
                                // With one missing key, the loop is skipped and the raw value is
                                // written directly under that key.
                                if (notExistsKeys.size > 1) {
                                    for ((i, key) in notExistsKeys.withIndex()) {
                                        val map = mutableMapOf<String, Any>()
                                        map[key] = value
                                        value = map
                                        // The outermost missing key is left unwrapped because it
                                        // becomes the key written into targetMap below.
                                        if (i == notExistsKeys.size - 2) {
                                            break
                                        }
                                    }
                                }
                                // After the reverse, the last element is the first missing
                                // segment, which is the one that attaches to the deepest existing
                                // map.
                                targetMap?.set(key = notExistsKeys[notExistsKeys.size - 1], value = value)
                            }
                    }
                }
            }
        }
    }
}
