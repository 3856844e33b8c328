/*
 * Wraps a payload. The ack flag starts false and is declared in the body, so equals, hashCode and
 * copy ignore it.
 */
package io.agora.agoracore.rte2.http

data class AgoraCustomPeerMessage2(
    var payload: AgoraCustomPayload
) {
    var ack = false
}
