/*
 * Mutable holder for a snapshot's channel, stream id, file path and pixel size; every field starts
 * null.
 */
package io.agora.agoracore.rte2.internal.bean

/**
 * 快照的基础信息
 */

class AgoraRtcSnapshotInfo {
    var channelId: String? = null
    var streamUuid: String? = null
    var filePath: String? = null
    var width: Int? = null
    var height: Int? = null
}
