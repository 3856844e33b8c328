/*
 * Command envelope with a code, a sequence and a typed payload. The batch, list, room and id
 * fields are set after construction.
 */
package io.agora.agoracore.rte2.cmd.bean

import io.agora.agoracore.rte2.utils.AgoraDataLayer

data class AgoraCMDResponseBody<T>(
    var cmd: Int,
    var version: Int,
    var ts: Long,
    var requestId: String?,
    var sequence: Int,
    var data: T,
    var syncScope: String? = null
) {
    var batch: AgoraCMDBatch? = null
    var list: ArrayList<T>? = null
    var fromRoomUuid: String? = null
    var id: String? = ""

    /**
     * Only the syncScope "additional" maps to SyncLayer; null or any other value gives MainLayer.
     */
    val dataLayer: AgoraDataLayer
        get() = if (syncScope == "additional") AgoraDataLayer.SyncLayer else AgoraDataLayer.MainLayer
}
