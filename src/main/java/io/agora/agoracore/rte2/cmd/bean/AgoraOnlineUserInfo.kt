/*
 * Describes an online user, adding type, stream data and raw properties on top of the base user
 * fields.
 */
package io.agora.agoracore.rte2.cmd.bean

import io.agora.agoracore.rte2.pub.bean.AgoraRtePlatform
import io.agora.agoracore.rte2.utils.AgoraConvert

/**
 * Unlike the offline type there is no operator; avatar and platform are computed from
 * userProperties, and connectorType is always null.
 */
class AgoraOnlineUserInfo(userUuid: String,
                          userName: String,
                          role: String,
                          val type: Int,
                          val streamUuid: String,
                          val streams: List<AgoraBaseStreamRes>,
                          val userProperties: Map<String, Any>): AgoraUserRes(userUuid,
    userName,
    role,
    AgoraConvert.getAvatar(userProperties),
    null,
    AgoraRtePlatform.getPlatform(userProperties).value)
