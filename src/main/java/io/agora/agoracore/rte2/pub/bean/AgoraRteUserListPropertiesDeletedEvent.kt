/*
 * Properties of a list of users deleted in one batch (AgoraRteDataSynchronizer, action 2).
 */
package io.agora.agoracore.rte2.pub.bean

import io.agora.agoracore.rte2.cmd.bean.AgoraEventBatch
import io.agora.agoracore.rte2.cmd.bean.AgoraUserPropertiesEvent

class AgoraRteUserListPropertiesDeletedEvent {

    /** users whose properties are deleted */
    var modifiedUserList: List<AgoraUserPropertiesEvent>? = null

    /** batch information of the operation */
    var batch: AgoraEventBatch? = null

    var cause: Map<String, Any?>? = null

    /** user that perform this action */
    var operatorUser: AgoraBaseUserInfo? = null
}
