/*
 * Keeps one user-and-stream container per scene id, in two separate maps chosen by data layer:
 * SyncLayer goes to one map and every other layer to the other. Callers must call
 * createUserAndStream for a scene and layer first. Until then the add and remove helpers quietly
 * do nothing, because the lookup returns null. remove(sceneId) drops both layers at once.
 */
package io.agora.agoracore.rte2.utils

import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserInfo

import java.util.concurrent.ConcurrentHashMap

object AgoraUserAndStreamManager {

    private val tag = "AgoraUserAndStreamManager"

    private val userStreamMap = ConcurrentHashMap<String, AgoraUserStreamData>()

    /**
     * Holds containers for AgoraDataLayer.SyncLayer only. userStreamMap serves all other layers.
     */
    private val syncUserStreamMap = ConcurrentHashMap<String, AgoraUserStreamData>()

    fun addUserInfo(layer: AgoraDataLayer, sceneId: String, info : AgoraRteUserInfo) {
        val userAndStream = getUserAndStream(layer,sceneId)

        userAndStream?.addUserInfo(info)
    }

    fun removeUserInfo(layer: AgoraDataLayer, sceneId: String, info : AgoraRteUserInfo) {
        val userAndStream = getUserAndStream(layer,sceneId)
        userAndStream?.removeUserInfo(info)
    }

    /**
     * Returns null when no container exists for this scene and layer. Otherwise it returns true if
     * the stream was already present and false if it was newly added.
     */
    fun addStreamInfo(layer: AgoraDataLayer, sceneId: String, info: AgoraRteStreamInfo): Boolean? {
        val userAndStream = getUserAndStream(layer,sceneId)
        return userAndStream?.addStreamInfo(info)
    }

    fun removeStreamInfo(layer: AgoraDataLayer, sceneId: String, info: AgoraRteStreamInfo) {
        val userAndStream = getUserAndStream(layer,sceneId)
        userAndStream?.removeStreamInfo(info)
    }

    /**
     * Always builds a fresh container and overwrites any existing one for the scene in that layer,
     * so earlier users and streams for it are discarded.
     */
    fun createUserAndStream(layer: AgoraDataLayer,  sceneId: String) : AgoraUserStreamData {
        val info = AgoraUserStreamData()
        if (layer == AgoraDataLayer.SyncLayer) {
            syncUserStreamMap[sceneId] = info
        } else {
            userStreamMap[sceneId] = info
        }

        return info
    }

    /**
     * 默认是为false
     */
    fun setAdditionalSync(sceneId: String, state: Boolean) {
        LogX.i(tag, "setAdditionalSync: sceneId = $sceneId, state = $state")
        // Only affects the non-sync container. If that container has not been created yet, the
        // call is a no-op and the state is lost.
        userStreamMap[sceneId]?.additionalSyncState  = state
    }

    fun isAdditionalSync(sceneId: String) : Boolean {
        // Falls back to false when no non-sync container exists for the scene.
        return userStreamMap[sceneId]?.additionalSyncState ?: false
    }

    fun getUserAndStream(layer: AgoraDataLayer, sceneId: String): AgoraUserStreamData? {
        return if (layer == AgoraDataLayer.SyncLayer) {
            syncUserStreamMap[sceneId]
        } else {
            userStreamMap[sceneId]
        }
    }

    fun  remove(sceneId: String) {
        userStreamMap.remove(sceneId)
        syncUserStreamMap.remove(sceneId)

    }

}
