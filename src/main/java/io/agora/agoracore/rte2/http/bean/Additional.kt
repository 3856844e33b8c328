/*
 * Holds extra entry data: a sync value that defaults to 0, the room result and the remote users,
 * either of which may be null.
 */
package io.agora.agoracore.rte2.http.bean

import io.agora.agoracore.rte2.cmd.bean.AgoraOnlineUserInfo

data class Additional(
    val sync: Int = 0,
    val room: AgoraEntryRoomRes?,
    val remoteUsers: List<AgoraOnlineUserInfo>?,
)
