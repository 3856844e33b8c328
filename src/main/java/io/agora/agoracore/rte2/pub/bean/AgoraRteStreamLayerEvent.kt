/*
 * Pairs a stream id with its layer bit mask and optional cause map.
 */
package io.agora.agoracore.rte2.pub.bean

data class AgoraRteStreamLayerEvent(
    val streamId: String,
    val streamLayersBitMask: Int,
    var cause: Map<String, Any>? = null
)
