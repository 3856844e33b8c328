/*
 * Holds one immutable snapshot of send and receive bitrate, packet loss and round-trip time.
 */
package io.agora.agoracore.rte2.internal.bean

data class AgoraRtcNetworkStats(
    val txKBitRate: Int,
    val rxKBitRate: Int,
    val txPacketLoss: Int,
    val rxPacketLoss: Int,
    val rtt: Int,
)
