/*
 * One stream to remove: streamUuid is required, while userUuid defaults to null.
 */
package io.agora.agoracore.rte2.http.bean

data class AgoraDeleteStream(
    var userUuid: String?= null,
    var streamUuid: String
)
