/*
 * Entry room state result whose roleDetails map is optional and defaults to null.
 */
package io.agora.agoracore.rte2.http.bean

class AgoraEduEntryRoomStateRes(
    val state: Int,
    val total: Int,
    val startTime: Long,
    val createTime: Long,
    val roleDetails: Map<String, Int>? = null
)
