/*
 * Stand-in for the media engine's raw audio observer. The stand-in captures and plays nothing, so it
 * keeps a registered observer but never calls it.
 */
package io.agora.rtc2

import io.agora.rtc2.audio.AudioParams
import java.nio.ByteBuffer

interface IAudioFrameObserver {
    fun onRecordAudioFrame(
        channelId: String?, type: Int, samplesPerChannel: Int, bytesPerSample: Int, channels: Int,
        samplesPerSec: Int, buffer: ByteBuffer?, renderTimeMs: Long, avsync_type: Int
    ): Boolean

    fun onPlaybackAudioFrame(
        channelId: String?, type: Int, samplesPerChannel: Int, bytesPerSample: Int, channels: Int,
        samplesPerSec: Int, buffer: ByteBuffer?, renderTimeMs: Long, avsync_type: Int
    ): Boolean

    fun onMixedAudioFrame(
        channelId: String?, type: Int, samplesPerChannel: Int, bytesPerSample: Int, channels: Int,
        samplesPerSec: Int, buffer: ByteBuffer?, renderTimeMs: Long, avsync_type: Int
    ): Boolean

    fun onEarMonitoringAudioFrame(
        type: Int, samplesPerChannel: Int, bytesPerSample: Int, channels: Int, samplesPerSec: Int,
        buffer: ByteBuffer?, renderTimeMs: Long, avsync_type: Int
    ): Boolean

    fun onPlaybackAudioFrameBeforeMixing(
        channelId: String?, uid: Int, type: Int, samplesPerChannel: Int, bytesPerSample: Int,
        channels: Int, samplesPerSec: Int, buffer: ByteBuffer?, renderTimeMs: Long, avsync_type: Int,
        rtpTimestamp: Int
    ): Boolean

    /** The same frame with its presentation time; by default it is not taken. */
    fun onPlaybackAudioFrameBeforeMixing(
        channelId: String?, uid: Int, type: Int, samplesPerChannel: Int, bytesPerSample: Int,
        channels: Int, samplesPerSec: Int, buffer: ByteBuffer?, renderTimeMs: Long, avsync_type: Int,
        rtpTimestamp: Int, presentationMs: Long
    ): Boolean = false

    /** A bit mask of the positions observed. */
    fun getObservedAudioFramePosition(): Int
    fun getRecordAudioParams(): AudioParams
    fun getPlaybackAudioParams(): AudioParams
    fun getMixedAudioParams(): AudioParams
    fun getEarMonitoringAudioParams(): AudioParams
}
