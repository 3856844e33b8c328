/*
 * Latency levels for a stream, each with an integer code in value.
 */
package io.agora.agoracore.rte2.pub.bean

enum class AgoraRteStreamLatencyLevel(val value: Int) {
    LOW(1),
    ULTRALOW(2),
}
