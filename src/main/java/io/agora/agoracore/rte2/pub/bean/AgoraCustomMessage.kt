/*
 * Carries a custom command payload with its sending user and, optionally, the room it came from.
 */
package io.agora.agoracore.rte2.pub.bean

import io.agora.agoracore.rte2.cmd.bean.AgoraUserRes

data class AgoraCustomMessage(
    var fromUser: AgoraUserRes,
    var fromRoom: AgoraFromRoom? = null,
    var payload: AgoraCustomMessagePayload
)
