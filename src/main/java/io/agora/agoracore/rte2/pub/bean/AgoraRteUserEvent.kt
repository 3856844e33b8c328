/*
 * Links the operator, the changed user and an untyped cause map.
 */
package io.agora.agoracore.rte2.pub.bean

class AgoraRteUserEvent {

    var operatorUser: AgoraRteUserInfo? = null

    var modifiedUser: AgoraRteUserInfo? = null

    var cause: Map<String, Any?>? = null
}
