/*
 * Groups the room info, state, optional properties and sequence returned on room entry.
 */
package io.agora.agoracore.rte2.http.bean

class AgoraEntryRoomRes (
    val roomInfo: AgoraEduRoomInfo,
    val roomState:AgoraEduEntryRoomStateRes,
    val roomProperties:Map<String,Any>?,
    val sequence:Int
)
