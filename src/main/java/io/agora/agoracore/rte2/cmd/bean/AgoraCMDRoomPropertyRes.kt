/*
 * Describes a room property change and derives the operator's user info from the operator's raw
 * fields.
 */
package io.agora.agoracore.rte2.cmd.bean

import io.agora.agoracore.rte2.pub.bean.AgoraRtePlatform
import io.agora.agoracore.rte2.pub.bean.AgoraRteRole
import io.agora.agoracore.rte2.pub.bean.AgoraRteRoomConnectorType
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserInfo
import io.agora.agoracore.rte2.utils.AgoraConvert

open class AgoraCMDRoomPropertyRes(
    val action: Int,
    val changeProperties: Map<String, Any>,
    val cause: Map<String, Any>?,
    val operator: AgoraUserRes?
) {

    val operatorUserInfo: AgoraRteUserInfo?
        get() {
            // If AgoraConvert.isSupportedRole rejects the operator's role, the result is null.
            if(!AgoraConvert.isSupportedRole(operator?.role)){
                return null
            }

            // A null operator gives null. A missing user name becomes an empty string, and the
            // role, connector and platform codes go through their lookups.
            return operator?.let {
                AgoraRteUserInfo(it.userUuid,
                    it.userName ?: "",
                    AgoraRteRole.getRole(it.role),
                    it.avatar,
                    AgoraRteRoomConnectorType.getConnectorType(it.connectorType),
                    AgoraRtePlatform.getPlatform(it.platform))
            }
        }
}
