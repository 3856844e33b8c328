package io.agora.agoracore.rte2.pub.bean

/**
 * All fields are optional and null by default, so an empty event is valid.
 */
class AgoraRteUserJoinedEvent(
    var userInfo: io.agora.agoracore.rte2.pub.bean.AgoraRteUserInfo? = null,
    var operatorUser: io.agora.agoracore.rte2.pub.bean.AgoraRteUserInfo? = null,

    var cause: kotlin.collections.Map<String, Any?>? = null
)
