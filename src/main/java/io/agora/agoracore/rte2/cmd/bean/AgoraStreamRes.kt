/*
 * Extends the base stream record with the owning user and that user's uuid; every other
 * constructor argument is forwarded unchanged to AgoraBaseStreamRes.
 */
package io.agora.agoracore.rte2.cmd.bean

/**
 * fromUser and userUuid default to null and are vars, so they can be filled in after construction.
 */
open class AgoraStreamRes (
    var fromUser: AgoraUserRes ?= null,
    var userUuid: String ?= null,
    streamUuid: String,
    streamName: String?,
    videoSourceType: Int,
    audioSourceType: Int,
    videoSourceState: Int,
    audioSourceState: Int,
    videoState: Int,
    audioState: Int,
    updateTime: Long,
    state: Int?,
    videoSourceUuid: String? = null,
    audioSourceUuid: String? = null,
    connectorType: Int?
): AgoraBaseStreamRes(
    streamUuid,
    streamName,
    videoSourceType,
    audioSourceType,
    videoSourceState,
    audioSourceState,
    videoState,
    audioState,
    updateTime,
    state,
    videoSourceUuid,
    audioSourceUuid,
    connectorType)
