/*
 * Custom audio format fixed at construction, plus a mutable millisecond timestamp that starts at
 * 0.
 */
package io.agora.agoracore.rte2.pub.bean

data class AgoraRteCustomAudioInfo(val sampleRate: Int,
                                   val channels: Int,
                                   val bytesPerSample: AgoraRteAudioBytesPerSample = AgoraRteAudioBytesPerSample.TWO_BYTES_PER_SAMPLE) {
    var timestampMs: Long = 0
}
