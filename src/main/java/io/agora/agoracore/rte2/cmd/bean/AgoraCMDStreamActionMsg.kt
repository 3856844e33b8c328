/*
 * Carries one stream change command: the stream fields go to AgoraStreamRes, while action and
 * operator are kept on this class.
 */
package io.agora.agoracore.rte2.cmd.bean

/**
 * Forwards each stream argument to AgoraStreamRes in order, with null in the slot after
 * updateTime; the null defaults let callers omit fromUser, userUuid and both source UUIDs.
 */
class AgoraCMDStreamActionMsg(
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
    val operator : AgoraUserRes,
    videoSourceUuid : String? = null,
    audioSourceUuid : String? = null,
    connectorType : Int?)
    : AgoraStreamRes(fromUser, userUuid, streamUuid, streamName, videoSourceType, audioSourceType, videoSourceState, audioSourceState, videoState, audioState, updateTime, null, videoSourceUuid, audioSourceUuid, connectorType)
