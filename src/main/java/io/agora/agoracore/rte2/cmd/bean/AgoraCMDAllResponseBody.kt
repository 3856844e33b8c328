/*
 * Wraps a list of T items with room, sequence, version and totals.
 */
package io.agora.agoracore.rte2.cmd.bean

data class AgoraCMDAllResponseBody<T>(
    var fromRoomUuid: String?,
    var startSequence: Int,
    var version: Int,
    var ts: Long,
    var total: Int,
    var list: ArrayList<T>
)
