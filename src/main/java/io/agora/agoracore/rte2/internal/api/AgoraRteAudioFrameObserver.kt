/*
 * Provides a base audio frame observer for the RTC engine. Every frame callback returns false
 * without reading or writing its buffer. All four params getters return an AudioParams built from
 * the same constants. Subclasses override the callbacks they need.
 */
package io.agora.agoracore.rte2.internal.api

import io.agora.rtc2.IAudioFrameObserver
import io.agora.rtc2.audio.AudioParams
import java.nio.ByteBuffer

open class AgoraRteAudioFrameObserver : IAudioFrameObserver {

    /**
     * These uppercase vals are per-instance properties rather than const values, and they aren't
     * open. A subclass therefore cannot override them.
     */
    val SAMPLE_RATE = 48000
    val SAMPLE_NUM_OF_CHANNEL = 1
    val BIT_PER_SAMPLE = 16
    val SAMPLES_PER_CALL = 1024
    val AUDIO_FILE = "audiorawdata.pcm"

    /**
     * Returns false and leaves the buffer untouched. A subclass overrides this to process record
     * frames.
     */
    override fun onRecordAudioFrame(
        channelId: String?,
        type: Int,
        samplesPerChannel: Int,
        bytesPerSample: Int,
        channels: Int,
        samplesPerSec: Int,
        buffer: ByteBuffer?,
        renderTimeMs: Long,
        avsync_type: Int
    ): Boolean {
        return false;
    }

    override fun onPlaybackAudioFrame(
        channelId: String?,
        type: Int,
        samplesPerChannel: Int,
        bytesPerSample: Int,
        channels: Int,
        samplesPerSec: Int,
        buffer: ByteBuffer?,
        renderTimeMs: Long,
        avsync_type: Int
    ): Boolean {
        return false;
    }

    override fun onMixedAudioFrame(
        channelId: String?,
        type: Int,
        samplesPerChannel: Int,
        bytesPerSample: Int,
        channels: Int,
        samplesPerSec: Int,
        buffer: ByteBuffer?,
        renderTimeMs: Long,
        avsync_type: Int
    ): Boolean {
        return false;
    }

    /**
     * Unlike the other frame callbacks, this one has no channelId.
     */
    override fun onEarMonitoringAudioFrame(
        type: Int,
        samplesPerChannel: Int,
        bytesPerSample: Int,
        channels: Int,
        samplesPerSec: Int,
        buffer: ByteBuffer?,
        renderTimeMs: Long,
        avsync_type: Int
    ): Boolean {
        return false;
    }

    /**
     * Fixed at 15 (binary 1111). A subclass must override this to observe a different set of
     * positions.
     */
    override fun getObservedAudioFramePosition(): Int {
        // Bit mask of the observed audio frame positions
        return 15
    }

    override fun getPlaybackAudioParams(): AudioParams {
        // The playback, record, mixed and ear-monitoring getters share the same constants and the
        // same literal 0. Changing SAMPLE_RATE or SAMPLES_PER_CALL alters all four together.
        return AudioParams(SAMPLE_RATE, SAMPLE_NUM_OF_CHANNEL, 0, SAMPLES_PER_CALL)
    }

    override fun getRecordAudioParams(): AudioParams {
        return AudioParams(SAMPLE_RATE, SAMPLE_NUM_OF_CHANNEL, 0, SAMPLES_PER_CALL)
    }

    override fun getMixedAudioParams(): AudioParams {
        return AudioParams(SAMPLE_RATE, SAMPLE_NUM_OF_CHANNEL, 0, SAMPLES_PER_CALL)
    }

    override fun getEarMonitoringAudioParams(): AudioParams {
        return AudioParams(SAMPLE_RATE, SAMPLE_NUM_OF_CHANNEL, 0, SAMPLES_PER_CALL)
    }

    /**
     * This callback also carries a uid and an rtpTimestamp. Like the others, it returns false
     * here.
     */
    override fun onPlaybackAudioFrameBeforeMixing(
        channelId: String?,
        uid: Int,
        type: Int,
        samplesPerChannel: Int,
        bytesPerSample: Int,
        channels: Int,
        samplesPerSec: Int,
        buffer: ByteBuffer?,
        renderTimeMs: Long,
        avsync_type: Int,
        rtpTimestamp: Int
    ): Boolean {
        return false;
    }

}
