/*
 * Wraps one custom audio track of the RTC engine. The constructor creates the engine track from
 * the configured track type and local-playback flag, keeps the returned id, and builds a source id
 * from it. start and stop only switch a local OPEN/CLOSE state and notify observers; they never
 * call the engine. sendAudioFrame pushes PCM data from a direct buffer into that engine track.
 * release destroys the track once and drops the source id from the shared audio track map. A
 * file-level flag turns per-frame debug logging on or off.
 */
package io.agora.agoracore.rte2.pub.track

import io.agora.agoracore.rte2.code.ErrorCodeModule
import io.agora.agoracore.rte2.code.ErrorCodeService
import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioTrackConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteCustomAudioInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteMediaSourceState
import io.agora.agoracore.rte2.pub.track.api.AgoraRteCustomAudioTrack
import io.agora.agoracore.rte2.pub.track.utils.AgoraRteSourceType
import io.agora.agoracore.rte2.pub.track.utils.AgoraRteTrackUtils
import io.agora.agoracore.rte2.utils.AgoraRteResult
import io.agora.agoracore.rte2.utils.LogX
import io.agora.core.common.error.AgoraRteError
import io.agora.core.common.obs.FcrCallback
import io.agora.rtc2.RtcEngineEx
import io.agora.rtc2.audio.AudioTrackConfig
import java.nio.ByteBuffer

class AgoraRteCustomAudioTrackImpl(
    override val config: AgoraRteAudioTrackConfig,
    private val rtcEngine: RtcEngineEx
): AgoraRteCustomAudioTrack() {
    private val tag = "CustomAudioTrack"
    /**
     * -1 means no engine track is held; release checks this and skips destruction when it is
     * negative.
     */
    private var trackId = -1
    private var currentSourceId: String = ""
    override val sourceId: String
        get() = currentSourceId
    override val state: AgoraRteMediaSourceState
        get() = currentState
    private var currentState = AgoraRteMediaSourceState.CLOSE
    init {
        trackId = rtcEngine.createCustomAudioTrack(config.trackType.value, AudioTrackConfig().apply {
            enableLocalPlayback = config.enableLocalPlayback
        })
        LogX.i(tag, "createCustomAudioTrack trackId:$trackId config:$config")
        // The source id combines the custom-audio source type, this object's identity hash and the
        // engine track id.
        currentSourceId = AgoraRteTrackUtils.generateSourceId(
            AgoraRteSourceType.CUSTOM_AUDIO,
            System.identityHashCode(this).toString(),
            trackId.toString()
        )
    }

    override fun start(): AgoraRteError? {
        // Only local state changes here; frames can be pushed whatever this state is.
        currentState = AgoraRteMediaSourceState.OPEN
        forEachObserver { it.onCustomAudioTrackStateUpdated(sourceId, config, state) }
        return null
    }

    override fun stop(): AgoraRteError? {
        currentState = AgoraRteMediaSourceState.CLOSE
        forEachObserver { it.onCustomAudioTrackStateUpdated(sourceId, config, state) }
        return null
    }

    override fun sendAudioFrame(
        data: ByteBuffer,
        frameInfo: AgoraRteCustomAudioInfo,
    ): AgoraRteError? {
        // A heap buffer is rejected by throwing, not by returning an AgoraRteError.
        if (!data.isDirect) { throw IllegalStateException("data must be direct buffer!") }
        val code = rtcEngine.pushExternalAudioFrame(
            data,
            frameInfo.timestampMs,
            frameInfo.sampleRate,
            frameInfo.channels,
            frameInfo.bytesPerSample.value,
            trackId
        )
        if (isDebugSendCustomAudioTrack()) {
            LogX.d(tag, "sendAudioFrame trackId:$trackId channels:${frameInfo.channels} sampleRate:${frameInfo.sampleRate} code:$code")
        }
        // The engine's return code is turned into an AgoraRteError? tagged with the RTC SDK
        // service and RTC module.
        return AgoraRteResult.handleResult(
            ErrorCodeService.RTC_SDK,
            ErrorCodeModule.Rte_RTC,
            code
        )
    }

    override fun release(callback: FcrCallback<Any>?) {
        super.release(callback)
        // After the first release trackId is -1, so a repeated call only runs super.release.
        if (trackId < 0) {
            return
        }

        rtcEngine.destroyCustomAudioTrack(trackId)
        AgoraRteTrackUtils.audioTrackMap.remove(sourceId)
        trackId = -1

        LogX.w(tag, "release trackId:$trackId sourceId:$currentSourceId")
    }
}

// 用于本地调试开关
private var debugSendCustomAudioTrack = false
/**
 * One flag shared by every instance in the process; it gates only the per-frame debug log.
 */
fun isDebugSendCustomAudioTrack() = debugSendCustomAudioTrack
fun setDebugSendCustomAudioTrack(debug: Boolean) {
    debugSendCustomAudioTrack = debug
}
