/*
 * Holds a mutable state and reason pair and checks it against two fixed state values, each
 * requiring a zero reason.
 */
package io.agora.agoracore.rte2.internal

public data class AgoraRtcScreenCaptureData (
    var state: Int,
    var reason: Int
) {
    public val isScreenCapturing: Boolean get() {
        return state == 1 && reason == 0
    }

    public val isScreenSharing: Boolean get() {
        return state == 2 && reason == 0
    }
}
