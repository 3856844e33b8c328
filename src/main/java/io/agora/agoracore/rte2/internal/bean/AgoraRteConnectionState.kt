/*
 * Connection state of the engine's signalling link and of a joined scene, as monitor and RTM
 * observers see it. AgoraConvertManager maps RTM link states to it and the scene maps
 * AgoraRtcConnectionState to it one-to-one.
 */
package io.agora.agoracore.rte2.internal.bean

enum class AgoraRteConnectionState {
    DISCONNECTED,
    CONNECTING,
    RECONNECTING,
    CONNECTED,
    ABORTED
}
