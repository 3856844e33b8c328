/*
 * Publishes application-supplied PCM audio to an Agora RTC channel through a custom audio track
 * that the constructor creates right after it validates the sample rate and channel count. After
 * that, join stores the RtcConnection and publishes the track as a broadcaster, and pushPcmFrame
 * forwards buffers tagged with the constructor's format. The connection and trackId are shared
 * state: updatePublishCustomAudioTrack and leave need a connection, while pushing needs a
 * non-negative trackId. Teardown runs in the order leave, then release, and release invalidates
 * trackId so later pushes return an error.
 */
package io.agora.agoracore.rte2.example

import io.agora.agoracore.rte2.code.ErrorCodeModule
import io.agora.agoracore.rte2.code.ErrorCodeService
import io.agora.agoracore.rte2.utils.AgoraRteResult
import io.agora.agoracore.rte2.utils.LogX
import io.agora.core.common.error.AgoraRteError
import io.agora.core.common.obs.AgoraCallback
import io.agora.rtc2.ChannelMediaOptions
import io.agora.rtc2.Constants
import io.agora.rtc2.IRtcEngineEventHandler
import io.agora.rtc2.RtcConnection
import io.agora.rtc2.RtcEngineEx
import io.agora.rtc2.audio.AudioTrackConfig
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Publish custom PCM audio (external audio source) to an Agora RTC channel.
 *
 * Creates a custom audio track with an [AudioTrackConfig], joins
 * [channel/uid] with `publishCustomAudioTrack = true`, then pushes interleaved
 * PCM frames via [pushPcmFrame].
 *
 * With [Constants.AudioTrackType.AUDIO_TRACK_DIRECT] the microphone track is
 * not published on join; with [Constants.AudioTrackType.AUDIO_TRACK_MIXABLE]
 * the microphone publishing option is left unchanged.
 */
class AgoraCustomAudio(
    private val rtcEngine: RtcEngineEx,
    private val sampleRate: Int = DEFAULT_SAMPLE_RATE,
    private val channels: Int = DEFAULT_CHANNELS,
    private val bytesPerSample: Constants.BytesPerSample = Constants.BytesPerSample.TWO_BYTES_PER_SAMPLE,
    private val trackType: Constants.AudioTrackType = Constants.AudioTrackType.AUDIO_TRACK_MIXABLE,
    enableLocalPlayback: Boolean = true
) {
    companion object {

        private const val INVALID_TRACK_ID = -1

        private const val DEFAULT_SAMPLE_RATE = 16000
        private const val DEFAULT_CHANNELS = 1

        /** Interleaved 16-bit PCM: bytes per sample per channel. */
        private const val BYTES_PER_PCM16_SAMPLE = 2

        /**
         * Both pcmFrameBytes and the constructor accept only these rates, so frame sizes always
         * come out whole. For example, 44100 Hz × 10 ms / 1000 gives exactly 441 samples.
         */
        private val SUPPORTED_SAMPLE_RATES = setOf(8000, 16000, 32000, 44100, 48000)

        /**
         * Byte size of one interleaved 16-bit PCM frame of [durationMs] milliseconds,
         * which is the unit expected by [pushPcmFrame].
         */
        fun pcmFrameBytes(
            sampleRate: Int,
            channels: Int,
            durationMs: Int = 10
        ): Int {
            // The same checks as the constructor run here, so a size is never computed for a
            // format the class would reject.
            require(sampleRate in SUPPORTED_SAMPLE_RATES) {
                "sampleRate must be one of $SUPPORTED_SAMPLE_RATES"
            }
            require(channels == 1 || channels == 2) { "channels must be 1 or 2" }
            require(durationMs > 0) { "durationMs must be > 0" }
            // Integer arithmetic is used. For 16000 Hz, mono and 10 ms: 16000 × 10 / 1000 = 160
            // samples, then 160 × 1 × 2 = 320 bytes. For 48000 Hz stereo: 480 × 2 × 2 = 1920
            // bytes.
            val samplesPerChannel = sampleRate * durationMs / 1000
            // The size is always based on 2 bytes per sample, whatever bytesPerSample the instance
            // was built with.
            return samplesPerChannel * channels * BYTES_PER_PCM16_SAMPLE
        }
    }

    private val tag: String = "AgoraCustomAudio"

    /**
     * The allocated custom audio track ID. Negative if track creation failed,
     * and [INVALID_TRACK_ID] again after [release].
     */
    var trackId: Int = INVALID_TRACK_ID
        /**
         * The value comes straight from createCustomAudioTrack. join throws while it is negative,
         * and pushPcmFrame returns the -1 error result.
         */
        private set

    /**
     * Set by join and cleared by leave. updatePublishCustomAudioTrack and leave return -1 while it
     * is null.
     */
    private var connection: RtcConnection? = null

    /**
     * Declared above the init block, so Kotlin initializes it first and createTrack already sees
     * the enableLocalPlayback setting.
     */
    private val audioTrackConfig = AudioTrackConfig().apply {
        this.enableLocalPlayback = enableLocalPlayback
    }

    init {
        // Invalid arguments throw IllegalArgumentException before createTrack runs, so no engine
        // track is ever allocated for a rejected format.
        require(sampleRate in SUPPORTED_SAMPLE_RATES) {
            "sampleRate must be one of $SUPPORTED_SAMPLE_RATES"
        }
        require(channels == 1 || channels == 2) { "channels must be 1 or 2" }
        createTrack()
    }

    private fun createTrack(): Int {
        // A failed creation leaves a negative id instead of throwing, so callers must check
        // trackId or handle join's IllegalStateException.
        trackId = rtcEngine.createCustomAudioTrack(trackType, audioTrackConfig)
        LogX.i(
            tag,
            "createTrack, trackId:$trackId sampleRate:$sampleRate channels:$channels"
                    + " trackType:$trackType"
        )
        return trackId
    }

    /**
     * Join an Agora channel and publish the custom audio track. The track is
     * created in the constructor, so this is safe to call immediately after
     * construction.
     */
    fun join(
        token: String,
        channelId: String,

        uid: Int,

        callback: AgoraCallback<Any?>?
    ) : Int {
        LogX.i(tag, "join customAudio, channelId:$channelId uid:$uid trackId:$trackId")
        // Throws IllegalStateException when track creation failed or release has already run.
        check(trackId >= 0) {
            "call createTrack() first"
        }
        // The connection is stored before the join call so that updatePublishCustomAudioTrack and
        // leave can target the same channel and uid.
        connection = RtcConnection(channelId, uid)
        val mediaOptions = ChannelMediaOptions().apply {
            this.clientRoleType = io.agora.rtc2.Constants.CLIENT_ROLE_BROADCASTER
            this.publishCustomAudioTrack = true
            // Naming the track id ties this join to the track created in the constructor rather
            // than to any other custom track on the engine.
            this.publishCustomAudioTrackId = trackId
            // Direct track replaces the microphone; only the custom track is published.
            if (trackType == io.agora.rtc2.Constants.AudioTrackType.AUDIO_TRACK_DIRECT) {
                this.publishMicrophoneTrack = false
            }
        }
        // The synchronous return code of joinChannelEx is returned unchanged. The final outcome
        // arrives later through the handler below.
        return rtcEngine.joinChannelEx(
            token,
            connection,
            mediaOptions,
            object : IRtcEngineEventHandler() {
                override fun onJoinChannelSuccess(
                    channel: String?, uid: Int, elapsed: Int
                ) {
                    super.onJoinChannelSuccess(channel, uid, elapsed)
                    LogX.i(
                        tag,
                        "join customAudio success, channel:$channel uid:$uid elapsed:$elapsed"
                    )
                    callback?.onSuccess(true)
                }

                override fun onConnectionStateChanged(
                    state: Int, reason: Int
                ) {
                    super.onConnectionStateChanged(state, reason)
                    // Only a join failure reaches the callback. Other state changes are just
                    // passed to the base handler. The error carries the connection state, not the
                    // reason.
                    if (reason == Constants.CONNECTION_CHANGED_JOIN_FAILED) {
                        LogX.w(
                            tag,
                            "join customAudio failed, state:$state reason:$reason"
                        )
                        callback?.onFailure(
                            AgoraRteError(
                                state,
                                "join channel failed"
                            )
                        )
                    }
                }
            }
        )
    }

    /**
     * Push one PCM frame. [data] must be a direct [ByteBuffer] of interleaved PCM
     * ([pcmFrameBytes] bytes per 10 ms). A null or empty buffer is not pushed and
     * yields an error result.
     */
    fun pushPcmFrame(data: ByteBuffer?, timestampMs: Long = System.currentTimeMillis()): AgoraRteError? {
        // The checks run in order: an invalid track gives the -1 result, a null or empty buffer
        // gives -2, and a non-direct buffer throws.
        if (trackId < 0) {
            return AgoraRteResult.handleResult(ErrorCodeService.RTC_SDK, ErrorCodeModule.Rte_StreamPlayer,-1)
        }
        if (data == null || data.remaining() <= 0) {
            return AgoraRteResult.handleResult(ErrorCodeService.RTC_SDK, ErrorCodeModule.Rte_StreamPlayer, -2)
        }
        require(data.isDirect) { "data must be direct ByteBuffer" }
        // The remaining byte count is read before the push so the log reports the submitted size.
        val size = data.remaining()
        // The instance's sampleRate, channels and bytesPerSample describe the data, so the buffer
        // must hold PCM in exactly that format.
        val returnCode = rtcEngine.pushExternalAudioFrame(
            data, timestampMs, sampleRate, channels, bytesPerSample, trackId
        )
        LogX.i(
            tag,
            "pushPcmFrame trackId:$trackId timestampMs:$timestampMs bytes:$size"
                    + " code:$returnCode"
        )
        return AgoraRteResult.handleResult(ErrorCodeService.RTC_SDK, ErrorCodeModule.Rte_StreamPlayer, returnCode)
    }

    /**
     * Fallback helper: copy [data] into a new direct buffer and forward to
     * [pushPcmFrame]. Prefer the [ByteBuffer] overload to avoid the copy.
     */
    fun pushPcmFrame(data: ByteArray?, timestampMs: Long = System.currentTimeMillis()): AgoraRteError? {
        if (data == null || data.isEmpty()) {
            return AgoraRteResult.handleResult(ErrorCodeService.RTC_SDK, ErrorCodeModule.Rte_StreamPlayer, -2)
        }
        // The byte order only affects multi-byte views. A bulk put of bytes copies them unchanged.
        val direct = ByteBuffer.allocateDirect(data.size).order(ByteOrder.LITTLE_ENDIAN)
            .put(data)
        // put leaves position at data.size. flip resets position to 0 and limit to data.size, so
        // remaining() equals data.size. Without it, remaining() would be 0 and the -2 result would
        // be returned.
        direct.flip()
        return pushPcmFrame(direct, timestampMs)
    }

    /**
     * Only the custom-track publish flag and id are changed, so the microphone option set at join
     * stays as it was. Returns -1 when not joined or when the track is invalid.
     */
    fun updatePublishCustomAudioTrack(publish: Boolean) : Int{
        val conn = connection?:return -1
        if (trackId < 0){
            return -1
        }
        val mediaOptions = ChannelMediaOptions().apply {
            this.publishCustomAudioTrack = publish
            this.publishCustomAudioTrackId = trackId
        }
        return rtcEngine.updateChannelMediaOptionsEx(mediaOptions, conn)
    }


    fun leave(): Int {
        // The connection is cleared whatever code leaveChannelEx returns, so a second leave, or a
        // later updatePublishCustomAudioTrack, returns -1.
        val conn = connection ?: return -1
        val code = rtcEngine.leaveChannelEx(conn)
        connection = null
        LogX.i(tag, "leave customAudio, code:$code")
        return code
    }

    /**
     * Destroy the custom audio track. Call after [leave]; pushing PCM after this is
     * invalid.
     */
    fun release() {
        // Guarded on a valid id and then reset, so repeated calls do nothing. Afterwards join
        // throws and pushPcmFrame returns the -1 error result.
        if (trackId >= 0) {
            val code = rtcEngine.destroyCustomAudioTrack(trackId)
            LogX.i(tag, "destroyCustomAudioTrack trackId:$trackId code:$code")
            trackId = INVALID_TRACK_ID
        }
    }
}
