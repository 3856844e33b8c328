/*
 * Describes a user who went offline, carrying the operator, stream data and raw properties
 * alongside the base user fields.
 */
package io.agora.agoracore.rte2.cmd.bean

import io.agora.agoracore.rte2.pub.bean.AgoraRtePlatform
import io.agora.agoracore.rte2.utils.AgoraConvert

/**
 * avatar and platform are not constructor arguments but are derived from userProperties during
 * construction, and connectorType is always passed up as null.
 */
class AgoraOfflineUserInfo(userUuid: String,
                           userName: String,
                           role: String,
                           val type: Int,
                           val operator: AgoraUserRes?,
                           val streamUuid: String,
                           val streams: List<AgoraBaseStreamRes>,
                           val userProperties: Map<String, Any>
): AgoraUserRes(userUuid,
    userName,
    role,
    AgoraConvert.getAvatar(userProperties),
    null,
    AgoraRtePlatform.getPlatform(userProperties).value
)
