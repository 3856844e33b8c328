/*
 * Message payload holding a data map and a command string that is "101" unless given.
 */
package io.agora.agoracore.rte2.http

import io.agora.agoracore.rte2.cmd.AgoraCMDUtil

data class AgoraCustomPayload(
    var data: Map<String, Any>,
    var cmd: String = AgoraCMDUtil.CUSTOM_CMD_ID
)
