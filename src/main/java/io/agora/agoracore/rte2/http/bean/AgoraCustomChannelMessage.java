/*
 * Wraps a custom payload for a channel message, and sync starts false.
 */
package io.agora.agoracore.rte2.http.bean;

public class AgoraCustomChannelMessage {
    public boolean sync = false;
    public AgoraCustomMessagePayload payload;
}
