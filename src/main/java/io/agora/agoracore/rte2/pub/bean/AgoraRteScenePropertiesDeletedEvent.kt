/*
 * Scene properties deleted by a room-properties command (AgoraParseRoomManager, action 2).
 */
package io.agora.agoracore.rte2.pub.bean

class AgoraRteScenePropertiesDeletedEvent {
    //user that perform this action
    var operatorUser: AgoraRteUserInfo? = null

    //key paths of the deleted properties
    var changedKeyPaths: List<String>? = null

    //cause of this change
    var cause: Map<String, Any?>? = null

    //cmd of the cause, -1 when the cause has none
    var causeCMD: Int = -1
}
