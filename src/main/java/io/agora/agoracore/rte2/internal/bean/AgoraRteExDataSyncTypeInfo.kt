/*
 * One extra data sync type that is switched on for the local user, as added and removed by the
 * server's layer-updated CMD and read back through getLocalExDataSyncTypeList.
 */
package io.agora.agoracore.rte2.internal.bean

data class AgoraRteExDataSyncTypeInfo(
    val type: AgoraRteExDataSyncType
)
