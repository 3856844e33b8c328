package io.agora.agoracore.rte2.http.bean

/**
 * The first two fields are declared non-null, unlike the optional lists in the other responses;
 * rtcChannelType may be absent.
 */
class AgoraEntrySysConfigRes (
    val onlineStateEnsureDelay:Long,
    val rtmChannels:List<String>,
    val rtcChannelType:Int? = null
)
