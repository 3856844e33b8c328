/*
 * Open, mutable holder for a stream name and the uuid, type and state of its video and audio
 * sources.
 */
package io.agora.agoracore.rte2.pub.bean

open class AgoraJoinIntStreamInfo (
    var streamName: String? = null,
    var videoSourceUuid: String? = null,
    var videoSourceType: Int,
    var videoSourceState: Int,
    var audioSourceUuid: String? = null,
    var audioSourceType: Int,
    var audioSourceState: Int
)
