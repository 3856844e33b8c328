/*
 * Describes one stream inside a batch stream command, which AgoraCMDStreamsActionMsg holds as a
 * list.
 */
package io.agora.agoracore.rte2.cmd.bean

/**
 * Matches AgoraCMDStreamActionMsg, including the null after updateTime, but has no operator field;
 * the batch carries a single operator for all entries.
 */
class AgoraCMDStreamRes(
    fromUser : AgoraUserRes? = null,
    userUuid : String? = null,
    streamUuid : String,
    streamName : String?,
    videoSourceType : Int,
    audioSourceType : Int,
    videoSourceState : Int,
    audioSourceState : Int,
    videoState : Int,
    audioState : Int,
    val action : Int,
    updateTime : Long,
    videoSourceUuid : String? = null,
    audioSourceUuid : String? = null,
    connectorType : Int?)
    : AgoraStreamRes(fromUser, userUuid, streamUuid, streamName, videoSourceType, audioSourceType, videoSourceState, audioSourceState, videoState, audioState, updateTime, null, videoSourceUuid, audioSourceUuid, connectorType) {

}
