package io.agora.agoracore.rte2.pub.bean

/**
 * User properties
 */
class AgoraRteUserPropertiesUpdatedEvent {
    //user that perform this action
    var operatorUser: AgoraBaseUserInfo? = null

    //user that is updated in this change
    var modifiedUser: AgoraBaseUserInfo? = null

    //changed user properties from this change
    var changedProperties: Map<String, Any?>? = null

    //cause of this change
    var cause: Map<String, Any?>? = null

    /**
     * Stays -1 until a cause command is assigned; toString does not print this field.
     */
    var causeCMD: Int = -1

    override fun toString(): String {
        return "AgoraRteUserPropertiesUpdatedEvent(operatorUser=$operatorUser, modifiedUser=$modifiedUser, changedProperties=$changedProperties, cause=$cause)"
    }

}
