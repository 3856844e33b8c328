/*
 * Identifies the room a message came from by uuid and name.
 */
package io.agora.agoracore.rte2.pub.bean

data class AgoraFromRoom(
    var roomUuid: String,
    var roomName: String
)
