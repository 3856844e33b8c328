/*
 * Holds the video and audio source, state and connector data of one stream.
 */
package io.agora.agoracore.rte2.cmd.bean

/**
 * Only the two source uuids and streamLayer default to null, and streamLayer alone is read-only.
 */
open class AgoraBaseStreamRes(
    var streamUuid: String,
    var streamName: String?,
    var videoSourceType: Int,
    var audioSourceType: Int,
    var videoSourceState: Int,
    var audioSourceState: Int,
    var videoState: Int,
    var audioState: Int,
    var updateTime: Long,
    var state: Int?,
    var videoSourceUuid: String? = null,
    var audioSourceUuid: String? = null,
    var connectorType: Int?,
    val streamLayer: Int? = null
)
