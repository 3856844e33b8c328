/*
 * Callbacks for extra data sync, shared by the CMD listener, the data synchronizer's observers and
 * the scene's observers: a sync type switched on or off for the local user, and remote users
 * synced into or desynced from the sync layer. Every method has an empty default body.
 */
package io.agora.agoracore.rte2.observer

import io.agora.agoracore.rte2.internal.bean.AgoraRteExDataSyncTypeInfo
import io.agora.agoracore.rte2.internal.bean.AgoraRteUserBaseSyncedEvent

interface IAgoraDataSync {

    fun onLocalExDataSyncTypeAdded(sceneId: String, info: AgoraRteExDataSyncTypeInfo) {}

    fun onLocalExDataSyncTypeRemoved(sceneId: String, info: AgoraRteExDataSyncTypeInfo) {}

    fun onRemoteUsersSynced(sceneId: String, events: List<AgoraRteUserBaseSyncedEvent>) {}

    fun onRemoteUsersDesynced(sceneId: String, events: List<AgoraRteUserBaseSyncedEvent>) {}
}
