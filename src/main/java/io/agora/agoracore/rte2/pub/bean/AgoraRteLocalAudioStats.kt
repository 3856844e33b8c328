/*
 * Immutable holder for local audio send bitrate, packet loss rate, sample rate and channel count.
 */
package io.agora.agoracore.rte2.pub.bean

data class AgoraRteLocalAudioStats(val sendBitrate: Int, val sendPacketLossRate: Int, val sampleRate: Int, val numOfChannels: Int)
