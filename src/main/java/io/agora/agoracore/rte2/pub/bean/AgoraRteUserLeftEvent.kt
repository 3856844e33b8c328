/*
 * Event for a user who left, also carrying that user's properties map; all fields default to null.
 */
package io.agora.agoracore.rte2.pub.bean

class AgoraRteUserLeftEvent (
    var userInfo: AgoraRteUserInfo? = null,
    var userProperties: Map<String, Any?>? = null,
    var operatorUser: AgoraRteUserInfo? = null,
    var cause: Map<String, Any?>? = null
)
