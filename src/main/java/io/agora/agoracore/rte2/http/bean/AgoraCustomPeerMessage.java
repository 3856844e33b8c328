/*
 * Wraps a custom payload for a peer message, and waitForAck starts false.
 */
package io.agora.agoracore.rte2.http.bean;

public class AgoraCustomPeerMessage {
    public boolean waitForAck = false;
    public AgoraCustomMessagePayload payload;
}
