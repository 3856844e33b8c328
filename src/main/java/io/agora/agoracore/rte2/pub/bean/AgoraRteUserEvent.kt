package io.agora.agoracore.rte2.pub.bean

/**
 * Every field is nullable and starts as null, so readers must handle each being absent.
 */
class AgoraRteUserEvent {

    var operatorUser: io.agora.agoracore.rte2.pub.bean.AgoraRteUserInfo? = null

    var modifiedUser: io.agora.agoracore.rte2.pub.bean.AgoraRteUserInfo? = null

    var cause: kotlin.collections.Map<String, Any?>? = null
}
