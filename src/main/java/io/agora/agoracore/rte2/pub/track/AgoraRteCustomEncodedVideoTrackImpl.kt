/*
 * Wraps one custom encoded-video track of the RTC engine for a fixed codec. The constructor
 * creates the engine track with that codec, keeps the returned id and builds a source id from the
 * codec's source type, the object's identity hash and the id. start and stop only switch a local
 * OPEN/CLOSE state and tell observers, together with the codec type. sendEncodedFrame requires a
 * direct buffer and a live track id. It copies the caller's frame info into the engine's frame
 * structure, pushes the frame to that track and maps the engine's code to an error. release
 * destroys the engine track once, removes the source id from the shared video codec map and sets
 * the id to -1. After that, sends return an error without reaching the engine.
 */
package io.agora.agoracore.rte2.pub.track

import io.agora.agoracore.rte2.code.ErrorCodeModule
import io.agora.agoracore.rte2.code.ErrorCodeService
import io.agora.agoracore.rte2.pub.bean.AgoraRteEncodedVideoFrameInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteMediaSourceState
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoCodecType
import io.agora.agoracore.rte2.pub.track.api.AgoraRteCustomEncodedVideoTrack
import io.agora.agoracore.rte2.pub.track.api.isDebugSendCustomEncodedVideoTrack
import io.agora.agoracore.rte2.pub.track.utils.AgoraRteSourceType
import io.agora.agoracore.rte2.pub.track.utils.AgoraRteTrackUtils
import io.agora.agoracore.rte2.utils.AgoraRteResult
import io.agora.agoracore.rte2.utils.LogX
import io.agora.core.common.error.AgoraRteError
import io.agora.core.common.obs.FcrCallback
import io.agora.rtc2.EncodedVideoTrackOptions
import io.agora.rtc2.RtcEngineEx
import io.agora.rtc2.video.EncodedVideoFrameInfo
import java.nio.ByteBuffer

class AgoraRteCustomEncodedVideoTrackImpl(
    private val codecType: AgoraRteVideoCodecType,
    private val rtcEngine: RtcEngineEx
): AgoraRteCustomEncodedVideoTrack() {
    private var currentSourceId = ""
    /**
     * -1 means no engine track is held; release and sendEncodedFrame both test for a negative
     * value.
     */
    private var trackId = -1
    private val tag = "CustomEncodedVideoTrack"
    override val sourceId: String
        get() = currentSourceId
    override val videoCodecType: AgoraRteVideoCodecType
        get() = codecType
    override val state: AgoraRteMediaSourceState
        get() = currentState
    private var currentState = AgoraRteMediaSourceState.CLOSE
    init {
        trackId = rtcEngine.createCustomEncodedVideoTrack(EncodedVideoTrackOptions().apply {
            this.codecType = this@AgoraRteCustomEncodedVideoTrackImpl.codecType.value
        })
        LogX.i(tag, "createCustomEncodedVideoTrack trackId:$trackId codecType:${codecType.name}")
        // The source type comes from the codec, so tracks of different codecs get ids of different
        // source types.
        currentSourceId = AgoraRteTrackUtils.generateSourceId(
            AgoraRteSourceType.fromVideoCodecType(codecType),
            System.identityHashCode(this).toString(),
            trackId.toString()
        )
    }

    override fun start(): AgoraRteError? {
        currentState = AgoraRteMediaSourceState.OPEN
        forEachObserver { it.onCustomEncodedVideoTrackStateUpdated(sourceId, videoCodecType, state) }
        return null
    }

    override fun stop(): AgoraRteError? {
        currentState = AgoraRteMediaSourceState.CLOSE
        forEachObserver { it.onCustomEncodedVideoTrackStateUpdated(sourceId, videoCodecType, state) }
        return null
    }

    override fun sendEncodedFrame(
        data: ByteBuffer,
        isKeyFrame: Boolean,
        frameInfo: AgoraRteEncodedVideoFrameInfo
    ): AgoraRteError? {
        if (!data.isDirect) { throw IllegalStateException("data must be direct buffer!") }
        // A released or never-created track returns an error built from code -1 with the
        // StreamPlayer module, and the engine is never called.
        if (trackId < 0) {
            return AgoraRteResult.handleResult(
                ErrorCodeService.RTC_SDK,
                ErrorCodeModule.Rte_StreamPlayer,
                AgoraRteResult.errorCode())
        }
        // The id is read once so that the push and the debug log both use the same value.
        val rawTrackId = trackId
        val rtcFrameInfo = EncodedVideoFrameInfo().apply {
            // 覆盖初始化的编码格式
            codecType = frameInfo.codecType.value
            width = frameInfo.width
            height = frameInfo.height
            framesPerSecond = frameInfo.frameRate
            // 3: 关键帧, 4: 非关键帧
            frameType = 3
            // With isKeyFrame false the type set above becomes 4. With true it stays 3.
            if (!isKeyFrame) {
                frameType = 4
            }
            rotation = frameInfo.rotation
            streamType = frameInfo.streamType
            captureTimeMs = frameInfo.captureTimeMs
            decodeTimeMs = frameInfo.decodeTimeMs
        }
        val code = rtcEngine.pushExternalEncodedVideoFrameById(
            data,
            rtcFrameInfo,
            rawTrackId
        )
        if (isDebugSendCustomEncodedVideoTrack) {
            LogX.d(tag, "sendEncodedFrame trackId:$rawTrackId isKeyFrame:$isKeyFrame code:$code")
        }
        // The engine's return code is mapped under the RTC SDK service and RTC module, unlike the
        // early-exit error above.
        return AgoraRteResult.handleResult(
            ErrorCodeService.RTC_SDK,
            ErrorCodeModule.Rte_RTC,
            code)
    }

    override fun release(callback: FcrCallback<Any>?) {
        super.release(callback)
        // A repeated release only runs super.release, because trackId is already -1.
        if (trackId < 0) {
            return
        }

        rtcEngine.destroyCustomEncodedVideoTrack(trackId)
        // The source id is removed from the shared video codec map, not from the audio track map
        // used by custom audio tracks.
        AgoraRteTrackUtils.videoCodecMap.remove(sourceId)
        trackId = -1

        LogX.w(tag, "release trackId:$trackId sourceId:$currentSourceId")
    }
}
