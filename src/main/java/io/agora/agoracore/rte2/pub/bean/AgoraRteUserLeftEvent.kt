package io.agora.agoracore.rte2.pub.bean

/**
 * userProperties is carried apart from userInfo; any of the four fields may be null.
 */
class AgoraRteUserLeftEvent (
    var userInfo: io.agora.agoracore.rte2.pub.bean.AgoraRteUserInfo? = null,
    var userProperties: kotlin.collections.Map<String, Any?>? = null,
    var operatorUser: io.agora.agoracore.rte2.pub.bean.AgoraRteUserInfo? = null,
    var cause: kotlin.collections.Map<String, Any?>? = null
)
