/*
 * Scene properties updated by a room-properties command (AgoraParseRoomManager, action 1).
 */
package io.agora.agoracore.rte2.pub.bean

import io.agora.agoracore.rte2.cmd.bean.AgoraCMDRoomPropertyRes

class AgoraRteScenePropertiesUpdatedEvent {
    //user that perform this action
    var operatorUser: AgoraRteUserInfo? = null

    //changed scene properties, with dotted key paths expanded into nested maps
    var changedProperties: Map<String, Any?>? = null
        private set

    //cause of this change
    var cause: Map<String, Any?>? = null

    //cmd of the cause, -1 when the cause has none
    var causeCMD: Int = -1

    //the command this event was built from
    var data: AgoraCMDRoomPropertyRes? = null

    fun setChangedProperties(properties: Map<String, Any?>) {
        changedProperties = properties
    }
}
