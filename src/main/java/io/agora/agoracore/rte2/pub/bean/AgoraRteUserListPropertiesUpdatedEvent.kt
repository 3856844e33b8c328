/*
 * Reports property updates for several users at once, with batch details and the operator.
 */
package io.agora.agoracore.rte2.pub.bean

import io.agora.agoracore.rte2.cmd.bean.AgoraEventBatch
import io.agora.agoracore.rte2.cmd.bean.AgoraUserPropertiesEvent

class AgoraRteUserListPropertiesUpdatedEvent {

    /** 更新自定义信息的用户列表 */
    var modifiedUserList: List<AgoraUserPropertiesEvent>? = null

    /** 更新属性和删除属性操作的批量操作信息 */
    var batch: AgoraEventBatch? = null

    /**
     * Unlike the other events here, the operator below is typed AgoraBaseUserInfo.
     */
    var cause: Map<String, Any?>? = null

    /** 操作者 */
    var operatorUser: AgoraBaseUserInfo? = null

}
