/*
 * Describes one published audio source in a channel. itemId joins sourceId, channelId and type
 * value with hyphens, so a, b and v give "a-b-v".
 */
package io.agora.agoracore.rte2.internal

import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioSourceType
import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioType

internal data class AgoraRtcChannelPublishTagAudioItem(
    val channelId: String,
    var token: String?,
    var streamId: String,
    val sourceId: String,
    var type: AgoraRteAudioSourceType,
    val audioType: AgoraRteAudioType?,
) {
    val itemId: String get() {
        return "$sourceId-$channelId-${this.type.value}"
    }
}
