/*
 * Maps each capability to a lowercase hyphenated string, e.g. SCREEN_CAPTURE to "screen-capture".
 */
package io.agora.agoracore.rte2.pub.bean

enum class AgoraRteCapability(val value: String) {
    SCREEN_CAPTURE("screen-capture"),
    SCREEN_ENUMERATE("screen-enumerate"),
    LOOPBACK_CAPTURING("loopback-capturing"),
    AUDIO_ROUTE_MODE("audio-route-mode"),
}
