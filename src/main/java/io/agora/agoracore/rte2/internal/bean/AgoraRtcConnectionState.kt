/*
 * Lists connection states with their own values and turns engine state codes, which are numbered
 * differently, into them.
 */
package io.agora.agoracore.rte2.internal.bean

enum class AgoraRtcConnectionState(val value: Int) {
    DISCONNECTED(0x0000),
    CONNECTING(0x0001),
    RECONNECTING(0x0002),
    CONNECTED(0x0003),
    ABORTED(0x0004);

    companion object {
        // Maps the RTC engine's connection state codes
        fun from(state: Int): AgoraRtcConnectionState {
            // Codes differ from value: 1 gives DISCONNECTED (value 0) and 4 gives RECONNECTING
            // (value 2); unknown codes, including 0, give CONNECTING.
            return when (state) {
                1 -> DISCONNECTED
                2 -> CONNECTING
                3 -> CONNECTED
                4 -> RECONNECTING
                5 -> ABORTED
                else -> CONNECTING
            }
        }
    }
}
