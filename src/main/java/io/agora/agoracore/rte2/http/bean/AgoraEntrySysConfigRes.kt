package io.agora.agoracore.rte2.http.bean

/**
 * Both fields are declared non-null, unlike the optional lists in the other responses.
 */
class AgoraEntrySysConfigRes (
    val onlineStateEnsureDelay:Long,
    val rtmChannels:List<String>
)
