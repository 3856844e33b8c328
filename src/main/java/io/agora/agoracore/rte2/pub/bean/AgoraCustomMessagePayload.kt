/*
 * Holds a command name with its data as string-keyed values.
 */
package io.agora.agoracore.rte2.pub.bean

data class AgoraCustomMessagePayload(
    var cmd: String,
    var data: Map<String, Any>
)
