/*
 * Builds the sync type info for the server's "additional" scope, which the project knows as the
 * userInfo type.
 */
package io.agora.agoracore.rte2.internal.utils

import io.agora.agoracore.rte2.internal.bean.AgoraRteExDataSyncType
import io.agora.agoracore.rte2.internal.bean.AgoraRteExDataSyncTypeInfo

object AgoraRteExDataSyncTypeUtils {

    fun getExDataSyncTypeInfo(): AgoraRteExDataSyncTypeInfo {
        return AgoraRteExDataSyncTypeInfo(AgoraRteExDataSyncType.userInfo)
    }
}
