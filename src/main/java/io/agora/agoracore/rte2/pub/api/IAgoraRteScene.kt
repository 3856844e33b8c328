/*
 * Interface for one scene, covering setup with an access-point detector, joining with snapshot
 * options, read access to scene info, users, streams and properties, and async paged user
 * fetching. Most getters return values directly, while join and fetchUserList answer through
 * callbacks. leave ends the session.
 */
package io.agora.agoracore.rte2.pub.api

import io.agora.agoracore.rte2.internal.AgoraRteApDetector
import io.agora.agoracore.rte2.internal.bean.AgoraRteExDataSyncTypeInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteRole
import io.agora.agoracore.rte2.pub.bean.AgoraRteSceneInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteSceneJoinSnapshotOptions
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserPageParams
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserPageResponse
import io.agora.core.common.obs.AgoraCallback

interface IAgoraRteScene {
    fun init(apDetector: AgoraRteApDetector)

    fun join(options: AgoraRteSceneJoinSnapshotOptions, callback: AgoraCallback<Unit>?)

    fun getSceneInfo(): AgoraRteSceneInfo

    fun getLocalExDataSyncTypeList(): List<AgoraRteExDataSyncTypeInfo>?

    fun getUserList(): List<AgoraRteUserInfo>

    /**
     * Role filtering is also offered as a count through getUserCountByRole.
     */
    fun getUserListByRole(userRole: AgoraRteRole): List<AgoraRteUserInfo>

    fun getStreamList(): List<AgoraRteStreamInfo>

    /**
     * Map form of the user list; getUser looks up a single user, and its result is nullable.
     */
    fun getUsers(): Map<String, AgoraRteUserInfo>

    fun getUser(userId: String): AgoraRteUserInfo?

    fun getAllUserCount(): Int

    fun getUserCountByRole(role: AgoraRteRole): Int

    fun fetchUserList(params: AgoraRteUserPageParams, callback: AgoraCallback<AgoraRteUserPageResponse>)

    /**
     * Streams are grouped in lists under a String key, and getStreamsByUserId has a nullable
     * result.
     */
    fun getStreams(): Map<String, List<AgoraRteStreamInfo>>

    fun getStreamsByUserId(userId: String): List<AgoraRteStreamInfo>?

    fun getStreamByStreamId(streamId: String): AgoraRteStreamInfo?

    fun getSceneProperties(): Map<String, Any>?

    fun getScenePropertiesByKeyPath(keyPath: String): Any?

    fun getLocalUser(): AgoraRteLocalUser?

    fun getStreamPlayer(): AgoraRteStreamPlayer?

    fun getUserPropertiesByUserId(userId: String): Map<String, Any>?

    fun getUserPropertiesByKeyPath(keyPath: String, userId: String): Any?

    fun getLocalUserPrivateProperties(): Map<String, Any>?

    fun getLocalUserPropertiesByKeyPath(keyPath: String): Any?

    fun getCallId(): String

    /**
     * The session id, call id and sync timestamp are read directly, without callbacks.
     */
    fun getSessionId(): String

    fun getSyncTimestamp(): Long

    fun leave()
}
