/*
 * Describes a request to join a classroom; name and role are required, while properties, stream id
 * and streams stay null unless set.
 */
package io.agora.agoracore.rte2.pub.bean

data class AgoraJoinClassroomReq(
    val userName: String,
    val role: String,
){

    var userProperties :Map<String, Any>? = null
    var streamUuid: String? = null
    var sequenceVersion: Int = 2
    var streams: List<AgoraJoinIntStreamInfo>? = null

}
