/*
 * The join snapshot that the host app gets from its own entry call and hands to the scene's join:
 * the room (info, state with counts and times, properties and the CMD sequence the snapshot was
 * taken at), the local user (tokens, stream id, peer sequence and streams), the other online users
 * with their streams, the system config (RTM channels, RTC channel type, online-state delay) and
 * the sync scopes. The scene's CMD order starts after room.sequence.
 */
package io.agora.agoracore.rte2.http.bean

import com.google.gson.annotations.SerializedName

import io.agora.agoracore.rte2.cmd.bean.AgoraOnlineUserInfo

class AgoraEntryRes(
    val room: AgoraEntryRoomRes,
    /**
     * The server names the entering user "user".
     */
    @SerializedName("user")
    val localUser: AgoraEduEntryUserRes,
    val remoteUsers: List<AgoraOnlineUserInfo>?,
    val sysConfig: AgoraEntrySysConfigRes?,
    val syncScopes: SyncScopes?
)
