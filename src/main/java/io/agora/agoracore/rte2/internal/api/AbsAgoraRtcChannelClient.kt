/*
 * Declares the contract for a single RTC channel connection. An implementation is set up through
 * init with an engine, connection, latency level, channel id and channel type. The other methods
 * cover joining and leaving, pausing and resuming, encryption and encoder settings, publishing and
 * subscribing to streams by string id, remote rendering, snapshots and volume. Many media
 * operations return an Int from the implementation instead of using a callback. Observers of type
 * AgoraRtcChannelClientObserver attach through the AbsAgoraObserver base class.
 */
package io.agora.agoracore.rte2.internal.api

import android.view.View
import io.agora.agoracore.rte2.internal.AgoraRtcChannelStreamPublisher
import io.agora.agoracore.rte2.internal.bean.AgoraEncryptionConfig
import io.agora.agoracore.rte2.internal.bean.AgoraRtcChannelType
import io.agora.agoracore.rte2.internal.bean.AgoraRtcConnectionState
import io.agora.agoracore.rte2.internal.bean.AgoraRtcSnapshotInfo
import io.agora.agoracore.rte2.observer.AgoraRtcChannelClientObserver
import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioSourceType
import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioType
import io.agora.agoracore.rte2.pub.bean.AgoraRteDualVideoStreamConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamLatencyLevel
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamLayer
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoCodecType
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoEncoderConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoSourceType
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoStreamType
import io.agora.agoracore.rte2.pub.bean.AgoraVideoRenderMode
import io.agora.core.common.error.AgoraRteError
import io.agora.core.common.obs.AbsAgoraObserver
import io.agora.core.common.obs.AgoraCallback
import io.agora.rtc2.RtcConnection
import io.agora.rtc2.RtcEngineEx

abstract class AbsAgoraRtcChannelClient : AbsAgoraObserver<AgoraRtcChannelClientObserver>() {
    /**
     * The engine, connection, latency level, channel id and channel type arrive as separate values,
     * so nothing here checks that they belong together.
     */
    abstract fun init(rtcEngineEx: RtcEngineEx, rtcConnection: RtcConnection, latencyLevel: AgoraRteStreamLatencyLevel, channelId: String, channelType: AgoraRtcChannelType)

    /**
     * The return type is non-null, so an implementation must yield a String even before init has
     * run.
     */
    abstract fun getChannelId(): String

    /**
     * The result is nullable, so callers must handle a channel client that has no publisher.
     */
    abstract fun getStreamPublisher(): AgoraRtcChannelStreamPublisher?

    abstract fun join(streamId: String, token: String, callback: AgoraCallback<Unit>)

    /**
     * This is the coroutine form of the callback-based join. It returns the outcome as a nullable
     * AgoraRteError, so it can be called only from a coroutine or another suspend function.
     */
    abstract suspend fun join(streamId: String, token: String): AgoraRteError?

    abstract fun rejoin(callback: AgoraCallback<Unit>)

    /**
     * The null default lives on this abstract declaration. Kotlin lets overrides inherit it but
     * not redeclare it, so every implementation is called with null when the caller passes
     * nothing.
     */
    abstract fun leave(callback: AgoraCallback<Unit>? = null)

    abstract fun resume()

    abstract fun internal_resume()

    abstract fun pause()

    abstract fun setEncryptionConfig(config: AgoraEncryptionConfig)

    /**
     * Takes a single config for the whole channel client. Unlike setVideoEncoderConfig, it has no
     * stream id.
     */
    abstract fun setDualStreamMode(streamConfig: AgoraRteDualVideoStreamConfig)

    /**
     * The config is keyed by stream id and stream type, so one stream can carry a separate config
     * for each AgoraRteVideoStreamType.
     */
    abstract fun setVideoEncoderConfig(
        streamId: String,
        config: AgoraRteVideoEncoderConfig,
        streamType: AgoraRteVideoStreamType
    )

    /**
     * token and sourceId may be null. Layers arrive packed into one Int bit mask rather than as a
     * list. codec defaults to null, and that default applies to every override.
     */
    abstract fun publishLocalVideoStream(
        token: String?,
        streamId: String,
        sourceId: String?,
        type: AgoraRteVideoSourceType,
        streamLayerBitMask: Int,
        codec: AgoraRteVideoCodecType? = null
    ): Int

    /**
     * Unpublishing needs only the stream id and source type. The token, source id, layer mask and
     * codec given when publishing are not passed back.
     */
    abstract fun unpublishLocalVideoStream(
        streamId: String,
        type: AgoraRteVideoSourceType
    ): Int

    abstract fun publishLocalAudioStream(
        token: String?,
        streamId: String,
        sourceId: String?,
        type: AgoraRteAudioSourceType,
        audioType: AgoraRteAudioType? = null
    ): Int

    /**
     * Unlike unpublishLocalVideoStream, this also accepts the optional audio type that
     * publishLocalAudioStream takes.
     */
    abstract fun unpublishLocalAudioStream(
        streamId: String,
        type: AgoraRteAudioSourceType,
        audioType: AgoraRteAudioType? = null
    ): Int

    /**
     * The layer is picked when subscribing. setRemoteVideoStreamType changes the stream type of a
     * stream by id.
     */
    abstract fun subscribeRemoteVideoStream(
        streamId: String,
        streamLayer: AgoraRteStreamLayer
    ): Int

    abstract fun unsubscribeRemoteVideoStream(streamId: String): Int

    abstract fun subscribeRemoteAudioStream(streamId: String): Int

    abstract fun unsubscribeRemoteAudioStream(streamId: String): Int

    /**
     * backgroundColor is a nullable Long, so a caller can omit the color. The optional listener is
     * the AgoraRemoteRenderListener declared nearby, which reports the first frame's stream id,
     * width and height.
     */
    abstract fun startRenderRemoteVideoStream(
        streamId: String,
        streamType: AgoraRteVideoStreamType,
        videoView: View,
        renderMode: AgoraVideoRenderMode,
        isMirror: Boolean,
        backgroundColor: Long?,
        listener: AgoraRemoteRenderListener? = null
    ): Int

    /**
     * Stops rendering by stream id across every canvas. stopRemoteVideoStream stops by view
     * instead.
     */
    abstract fun stopRenderRemoteVideoStreamOnAllCanvas(streamId: String): Int

    abstract fun stopRemoteVideoStream(videoView: View): Int

    /**
     * Returns an Int right away. The AgoraRtcSnapshotInfo arrives later through the callback.
     */
    abstract fun takeSnapshot(streamId: String, filePath: String, callback: AgoraCallback<AgoraRtcSnapshotInfo>): Int

    abstract fun setRemoteVideoStreamType(streamId: String, type: AgoraRteVideoStreamType): Int

    /**
     * Marked internal, so only code in the same module can call or override it.
     */
    internal abstract fun updateLocalStreamPublishing(
        streamInfo: AgoraRteStreamInfo,
        token: String?,
        streamLayerBitMask: Int
    )

    abstract fun onStreamRtcTokenReceived(streamId: String, token: String)

    /**
     * Both flags are nullable, so a caller can pass a value for one and null for the other.
     */
    abstract fun updateChannelMediaOptionsEx(videoState: Boolean?, audioState: Boolean?)

    /**
     * The volume is a plain Int, and this declaration enforces no range.
     */
    abstract fun adjustRemoteAudioStreamVolume(streamId: String, volume: Int):Int

    abstract fun getConnectionState(): AgoraRtcConnectionState
}
