/*
 * Custom message body: the caller supplies the data map, while cmd starts as "101".
 */
package io.agora.agoracore.rte2.http.bean

import io.agora.agoracore.rte2.cmd.AgoraCMDUtil

data class AgoraCustomMessagePayload(
    var data: Map<String, Any>,
) {
    // Define the message type. Directly fixed to 101
    var cmd = AgoraCMDUtil.CUSTOM_CMD_ID
}
