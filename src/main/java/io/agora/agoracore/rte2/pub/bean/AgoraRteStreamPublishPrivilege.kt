/*
 * Pairs one stream id with the media kinds it may publish.
 */
package io.agora.agoracore.rte2.pub.bean

data class AgoraRteStreamPublishPrivilege(
    var streamId: String,
    var privilege: AgoraRteStreamType
)
