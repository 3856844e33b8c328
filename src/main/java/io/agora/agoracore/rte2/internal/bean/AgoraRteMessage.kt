/*
 * A custom message as observers receive it (a scene message, or a peer message to the engine):
 * where it came from, its sender and room, the payload's cmd and data, the server time and the
 * CMD text it was parsed from.
 */
package io.agora.agoracore.rte2.internal.bean

import io.agora.agoracore.rte2.pub.bean.AgoraBaseUserInfo
import io.agora.agoracore.rte2.pub.bean.AgoraCustomMessagePayload
import io.agora.agoracore.rte2.pub.bean.AgoraFromRoom

data class AgoraRteMessage(
    /**
     * The channel id for a scene message, the sender's user id for a peer message.
     */
    val id: String,
    val fromUser: AgoraBaseUserInfo,
    val fromRoom: AgoraFromRoom?,
    val payload: AgoraCustomMessagePayload,
    val timestamp: Long,
    val message: String
)
