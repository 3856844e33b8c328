/*
 * The scene's stream player. It subscribes to, renders and plays the remote streams of the scene's
 * RTC channel through the channel client that joinRtc hands over with setRtcChannelClient; until
 * then every channel call fails with a StreamPlayer error. Raw audio data settings and observers go
 * to the shared RTC client. The player keeps the layer of each subscribed remote video stream and
 * gives its observers the whole map whenever it changes, which the scene sends to the server.
 */
package io.agora.agoracore.rte2.pub

import android.view.View
import io.agora.agoracore.rte2.code.ErrorCodeModule
import io.agora.agoracore.rte2.code.ErrorCodeService
import io.agora.agoracore.rte2.internal.api.AbsAgoraRtcChannelClient
import io.agora.agoracore.rte2.internal.api.AbsAgoraRtcClient
import io.agora.agoracore.rte2.internal.api.AgoraRemoteRenderListener
import io.agora.agoracore.rte2.internal.bean.AgoraRtcSnapshotInfo
import io.agora.agoracore.rte2.internal.bean.AgoraRteAudioRawData
import io.agora.agoracore.rte2.observer.AgoraRteAudioRawDataOutputObserver
import io.agora.agoracore.rte2.observer.AgoraRteMediaRawDataSimpleObserver
import io.agora.agoracore.rte2.pub.api.AgoraRteStreamPlayer
import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioRawDataConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioRawDataOutputPosition
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamLayer
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoRenderConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoStreamType
import io.agora.agoracore.rte2.utils.AgoraRteResult
import io.agora.agoracore.rte2.utils.LogX
import io.agora.core.common.error.AgoraRteError
import io.agora.core.common.obs.AgoraCallback
import java.util.concurrent.ConcurrentHashMap

/**
 * Created by the scene with the RTC client alone; the channel client arrives later.
 */
class AgoraRteStreamPlayerImpl internal constructor(
    private val rtcClient: AbsAgoraRtcClient
) : AgoraRteStreamPlayer() {
    private val TAG = "AgoraRteStreamPlayer"

    @Volatile
    private var channelClient: AbsAgoraRtcChannelClient? = null

    /**
     * Stream id to the layer it was subscribed with; only successful calls change it.
     */
    private val subscribedLayers = ConcurrentHashMap<String, AgoraRteStreamLayer>()

    /**
     * Each caller's observer and the RTC client observer that relays to it, for removal.
     */
    private val rawDataRelays = ConcurrentHashMap<AgoraRteAudioRawDataOutputObserver, AgoraRteMediaRawDataSimpleObserver>()

    /**
     * Subscriptions belong to a channel, so a different channel client starts with none.
     */
    internal fun setRtcChannelClient(client: AbsAgoraRtcChannelClient?) {
        LogX.iAPICallParameters(TAG, "channelClient:${client?.getChannelId()}")
        if (client !== channelClient) {
            subscribedLayers.clear()
        }
        channelClient = client
    }

    /**
     * Runs the call on the channel client, or gives -1 without one, and maps the code under the
     * StreamPlayer module.
     */
    private fun onChannel(action: String, call: (AbsAgoraRtcChannelClient) -> Int): AgoraRteError? {
        val client = channelClient
        val code = if (client == null) {
            LogX.w(TAG, "$action: the scene has not joined its rtc channel")
            AgoraRteResult.errorCode()
        } else {
            call(client)
        }
        LogX.iAPICallMessage(TAG, "$action code:$code")
        return AgoraRteResult.handleResult(ErrorCodeService.RTC_SDK, ErrorCodeModule.Rte_StreamPlayer, code)
    }

    private fun notifyLayersChanged() {
        val layers = HashMap(subscribedLayers)
        forEachObserver { it.onSubscribeRemoteVideoLayersChanged(layers) }
    }

    override fun subscribeRemoteVideoStream(streamId: String, streamLayer: AgoraRteStreamLayer): AgoraRteError? {
        val error = onChannel("subscribeRemoteVideoStream streamId:$streamId layer:$streamLayer") {
            it.subscribeRemoteVideoStream(streamId, streamLayer)
        }
        if (error == null && subscribedLayers.put(streamId, streamLayer) != streamLayer) {
            notifyLayersChanged()
        }
        return error
    }

    override fun unsubscribeRemoteVideoStream(streamId: String): AgoraRteError? {
        val error = onChannel("unsubscribeRemoteVideoStream streamId:$streamId") {
            it.unsubscribeRemoteVideoStream(streamId)
        }
        if (error == null && subscribedLayers.remove(streamId) != null) {
            notifyLayersChanged()
        }
        return error
    }

    override fun startRenderRemoteVideoStream(
        streamId: String,
        streamType: AgoraRteVideoStreamType,
        videoView: View,
        config: AgoraRteVideoRenderConfig,
        listener: AgoraRemoteRenderListener?
    ): AgoraRteError? {
        return onChannel("startRenderRemoteVideoStream streamId:$streamId type:$streamType config:$config") {
            it.startRenderRemoteVideoStream(
                streamId, streamType, videoView,
                config.renderMode, config.isMirror, config.backgroundColor, listener
            )
        }
    }

    override fun stopRenderRemoteVideoStream(videoView: View): AgoraRteError? {
        return onChannel("stopRenderRemoteVideoStream view:${videoView.hashCode()}") {
            it.stopRemoteVideoStream(videoView)
        }
    }

    override fun stopRenderRemoteVideoStreamOnAllCanvas(streamId: String): AgoraRteError? {
        return onChannel("stopRenderRemoteVideoStreamOnAllCanvas streamId:$streamId") {
            it.stopRenderRemoteVideoStreamOnAllCanvas(streamId)
        }
    }

    override fun starPlayRemoteAudioStream(streamId: String): AgoraRteError? {
        return onChannel("startPlayRemoteAudioStream streamId:$streamId") {
            it.subscribeRemoteAudioStream(streamId)
        }
    }

    override fun stopPlayRemoteAudioStream(streamId: String): AgoraRteError? {
        return onChannel("stopPlayRemoteAudioStream streamId:$streamId") {
            it.unsubscribeRemoteAudioStream(streamId)
        }
    }

    /**
     * The caller's config is copied with the position set to the one asked for, so the engine
     * delivers frames at that point only.
     */
    override fun setAudioRawDataConfig(
        config: AgoraRteAudioRawDataConfig,
        position: AgoraRteAudioRawDataOutputPosition
    ): AgoraRteError? {
        LogX.iAPICallParameters(TAG, "config:$config position:$position")
        val copy = AgoraRteAudioRawDataConfig()
        copy.sampleRate = config.sampleRate
        copy.samplesPerChannel = config.samplesPerChannel
        copy.channels = config.channels
        copy.mode = config.mode
        copy.position = position.value
        val code = rtcClient.setAudioRawDataConfig(copy)
        return AgoraRteResult.handleResult(ErrorCodeService.RTC_SDK, ErrorCodeModule.Rte_StreamPlayer, code)
    }

    /**
     * A failed engine call is reported at once; otherwise the callback waits for the snapshot
     * result from the channel's event handler.
     */
    override fun takeSnapshot(streamId: String, filePath: String, callback: AgoraCallback<AgoraRtcSnapshotInfo>) {
        val error = onChannel("takeSnapshot streamId:$streamId filePath:$filePath") {
            it.takeSnapshot(streamId, filePath, callback)
        }
        error?.let { callback.onFailure(it) }
    }

    override fun setRemoteVideoStreamType(streamId: String, type: AgoraRteVideoStreamType): AgoraRteError? {
        return onChannel("setRemoteVideoStreamType streamId:$streamId type:$type") {
            it.setRemoteVideoStreamType(streamId, type)
        }
    }

    /**
     * Relays the RTC client's before-mixed and mixed frames; recorded frames are not for the
     * player. Adding the same observer again keeps a single relay.
     */
    override fun addAudioRawDataObserver(observer: AgoraRteAudioRawDataOutputObserver) {
        LogX.iAPICallParameters(TAG, "observer:$observer")
        val relay = object : AgoraRteMediaRawDataSimpleObserver() {
            override fun onAudioRawDataBeforeMixed(roomUuid: String, streamUuid: String, data: AgoraRteAudioRawData) {
                observer.onAudioRawDataBeforeMixed(data, streamUuid, roomUuid)
            }

            override fun onAudioRawDataMixed(roomUuid: String, data: AgoraRteAudioRawData) {
                observer.onAudioRawDataMixed(roomUuid, data)
            }
        }
        if (rawDataRelays.putIfAbsent(observer, relay) == null) {
            rtcClient.addAudioRawDataObserver(relay)
        }
    }

    override fun removeAudioRawDataObserver(observer: AgoraRteAudioRawDataOutputObserver) {
        LogX.iAPICallParameters(TAG, "observer:$observer")
        rawDataRelays.remove(observer)?.let { rtcClient.removeAudioRawDataObserver(it) }
    }

    override fun adjustRemoteAudioStreamVolume(streamId: String, volume: Int): AgoraRteError? {
        return onChannel("adjustRemoteAudioStreamVolume streamId:$streamId volume:$volume") {
            it.adjustRemoteAudioStreamVolume(streamId, volume)
        }
    }
}
