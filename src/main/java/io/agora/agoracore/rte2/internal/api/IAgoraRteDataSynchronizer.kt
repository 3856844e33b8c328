package io.agora.agoracore.rte2.internal.api

import io.agora.agoracore.rte2.internal.bean.AgoraRteExDataSyncTypeInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteRole
import io.agora.agoracore.rte2.pub.bean.AgoraRteSceneInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserInfo

/**
 * Agora Rte Data Synchronizer
 */
internal interface IAgoraRteDataSynchronizer {
    // Scene
    /**
     * Scene Info
     */
    fun getSceneInfo(): AgoraRteSceneInfo?

    /**
     * Local Ex Data Sync Type List
     */
    fun getLocalExDataSyncTypeList(): List<AgoraRteExDataSyncTypeInfo>?

    // User
    /**
     * Users
     */
    fun getUsers(): Map<String, AgoraRteUserInfo>

    /**
     * User List
     */
    fun getUserList(): List<AgoraRteUserInfo>

    /**
     * User List By Role
     */
    fun getUserListByRole(userRole: AgoraRteRole): List<AgoraRteUserInfo>

    /**
     * User
     */
    fun getUser(userId: String): AgoraRteUserInfo?

    /**
     * All User Count
     */
    fun getAllUserCount(): Int

    /**
     * User Count By Role
     */
    fun getUserCountByRole(role: AgoraRteRole): Int

    /**
     * Streams
     */
    fun getStreams(): Map<String, List<AgoraRteStreamInfo>>?

    /**
     * Stream List
     */
    fun getStreamList(): List<AgoraRteStreamInfo>

    /**
     * User Streams
     */
    fun getStreamsByUserId(userId: String): List<AgoraRteStreamInfo>?

    /**
     * Stream By Stream Id
     */
    fun getStreamByStreamId(streamId: String): AgoraRteStreamInfo?

    // Scene Properties
    /**
     * Get Scene Properties
     */
    fun getSceneProperties(): Map<String, Any>?

    /**
     * Get Scene Property By Key Path
     */
    fun getScenePropertiesByKeyPath(keyPath: String): Any?

    // User Property
    /**
     * User Properties
     */
    fun getUserProperties(): Map<String, Any>?

    /**
     * User Properties By User Id
     */
    fun getUserPropertiesByUserId(userId: String): Map<String, Any>?

    /**
     * Get User Property By Key Path
     */
    fun getUserPropertiesByKeyPath(keyPath: String, userId: String): Any?

    // User Private Property
    /**
     * Local User Private Properties
     */
    fun getLocalUserPrivateProperties(): Map<String, Any>?

    /**
     * Get Local User Property By Key Path
     */
    fun getLocalUserPropertiesByKeyPath(keyPath: String): Any?

    // Others
    /**
     * Sync Timestamp
     * */
    fun getSyncTimestamp(): Long

    /**
     * Get Publish Stream Layers By Stream Id
     * @param streamId stream id
     */
    fun getPublishStreamLayersByStreamId(streamId: String): Int
}
