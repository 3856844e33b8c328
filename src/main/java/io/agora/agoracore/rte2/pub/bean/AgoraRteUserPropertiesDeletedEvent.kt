/*
 * One user's properties deleted by a user-properties command (UserPropertiesDeletedTask).
 */
package io.agora.agoracore.rte2.pub.bean

class AgoraRteUserPropertiesDeletedEvent {
    //user that perform this action
    var operatorUser: AgoraBaseUserInfo? = null

    //user whose properties are deleted
    var modifiedUser: AgoraBaseUserInfo? = null

    //key paths of the deleted properties
    var changedKeyPaths: List<String>? = null

    //cause of this change
    var cause: Map<String, Any?>? = null

    //cmd of the cause, -1 when the cause has none
    var causeCMD: Int = -1

    override fun toString(): String {
        return "AgoraRteUserPropertiesDeletedEvent(operatorUser=$operatorUser, modifiedUser=$modifiedUser, changedKeyPaths=$changedKeyPaths, cause=$cause)"
    }
}
