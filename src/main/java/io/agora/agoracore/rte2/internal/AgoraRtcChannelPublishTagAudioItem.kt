/*
 * Describes one published audio source in a channel. getItemId joins sourceId, channelId and type
 * value with hyphens, so a, b and v give "a-b-v".
 */
package io.agora.agoracore.rte2.internal

import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioSourceType

internal data class AgoraRtcChannelPublishTagAudioItem(
    val channelId: String,
    var token: String?,
    var streamId: String,
    val sourceId: String,
    var type: AgoraRteAudioSourceType,
) {
    fun getItemId(): String {
        return "$sourceId-$channelId-${this.type.value}"
    }
}
