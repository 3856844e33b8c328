/*
 * Event for a joined user; every field is nullable and defaults to null.
 */
package io.agora.agoracore.rte2.pub.bean

class AgoraRteUserJoinedEvent(
    var userInfo: AgoraRteUserInfo? = null,
    var operatorUser: AgoraRteUserInfo? = null,

    var cause: Map<String, Any?>? = null
)
