/*
 * Describes one published video source together with its stream layer bit mask. Its item id is
 * built from sourceId, channelId and type only, so changing token, streamId or mask leaves the id
 * the same.
 */
package io.agora.agoracore.rte2.internal

import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoCodecType
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoSourceType

internal data class AgoraRtcChannelPublishTagVideoItem(
        val channelId: String,
        var token: String?,
        var streamId: String,
        val sourceId: String,
        var type: AgoraRteVideoSourceType,
        var streamLayerBitMask: Int,
        val codec: AgoraRteVideoCodecType?,
) {
    val itemId: String get() {
        return "$sourceId-$channelId-${this.type.value}"
    }
}
