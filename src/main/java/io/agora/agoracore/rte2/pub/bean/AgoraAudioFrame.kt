/*
 * Holds one block of raw audio: a sample buffer plus the sample count, bytes per sample, channel
 * count and sample rate needed to read it.
 */
package io.agora.agoracore.rte2.pub.bean

import java.nio.ByteBuffer

data class AgoraAudioFrame(
    val samples: ByteBuffer,
    val numOfSamples: Int,
    val bytesPerSample: Int,
    val channels: Int,
    val samplesPerSec: Int
) {
    /**
     * The buffer appears through ByteBuffer's own toString, which shows position, limit and
     * capacity, not the audio bytes.
     */
    override fun toString(): String {
        return "AgoraAudioFrame{samples=$samples, numOfSamples=$numOfSamples, bytesPerSample=$bytesPerSample, channels=$channels, samplesPerSec=$samplesPerSec}"
    }
}
