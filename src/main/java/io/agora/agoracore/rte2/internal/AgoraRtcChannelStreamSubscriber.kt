/*
 * Keeps track of which remote streams on one RTC connection should have audio or video received,
 * and makes the engine's per-uid mute and stream-type calls match that record. Subscribe and
 * unsubscribe calls first update the engine and then a shared map of AgoraRtcSubscribedStream
 * entries keyed by stream id. Subscribe calls skip the engine step while paused. An entry is
 * removed once an unsubscribe leaves both its audio and video flags false. pause and resume walk
 * that map to mute or unmute every recorded stream. onRemoteStreamJoined mutes a newly joined uid
 * and then replays its recorded subscription.
 */
package io.agora.agoracore.rte2.internal

import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamLayer
import io.agora.agoracore.rte2.utils.AgoraRteResult
import io.agora.agoracore.rte2.utils.LogX
import io.agora.rtc2.Constants
import io.agora.rtc2.RtcConnection
import io.agora.rtc2.RtcEngineEx
import java.util.concurrent.ConcurrentHashMap

public class AgoraRtcChannelStreamSubscriber(
    private val kit: RtcEngineEx,
    private val channel: RtcConnection
) {
    private val tag: String = "AgoraRtcChannelStreamSubscriber"

    /**
     * Returned for an empty stream id, before the engine or the map is touched.
     */
    private val errCode = -1

    /**
     * Entries are created only by the subscribe methods and removed only by the unsubscribe
     * methods, so they survive pause, resume and a remote stream leaving and rejoining.
     */
    private val subscribedStreams: ConcurrentHashMap<String, AgoraRtcSubscribedStream> = ConcurrentHashMap()

    /**
     * While true, subscribe calls only record the request and leave the engine alone; resume later
     * applies the recorded state.
     */
    private var isPaused = false

    private fun muteRemoteVideoStream(streamId: String, muted: Boolean): Int {
        val streamUid: Int = AgoraRteResult.uidConvert(streamId)
        return kit.muteRemoteVideoStreamEx(streamUid, muted, channel)
    }

    private fun setRemoteVideoStreamType(streamId: String, streamLayer: AgoraRteStreamLayer): Int {
        val streamUid: Int = AgoraRteResult.uidConvert(streamId)
        // The HIGH and LOW layers map one-to-one onto the engine's high and low video stream
        // types; the result code is returned unchanged.
        return kit.setRemoteVideoStreamTypeEx(
            streamUid,
            when (streamLayer) {
                AgoraRteStreamLayer.HIGH -> Constants.VideoStreamType.VIDEO_STREAM_HIGH
                AgoraRteStreamLayer.LOW -> Constants.VideoStreamType.VIDEO_STREAM_LOW
            }, channel
        )
    }

    private fun muteRemoteAudioStream(streamId: String, muted: Boolean): Int {
        val streamUid: Int = AgoraRteResult.uidConvert(streamId)
        return kit.muteRemoteAudioStreamEx(streamUid, muted, channel)
    }

    fun subscribeRemoteVideoStream(streamId: String, streamLayer: AgoraRteStreamLayer): Int {
        if (streamId.isEmpty()) {
            return errCode
        }
        LogX.iAPICallMessage(tag, "streamId:$streamId streamLayer:$streamLayer isPaused:$isPaused")
        // Stays -1 while paused, so a caller gets -1 even though the subscription is still
        // recorded below.
        var code = -1
        if (!isPaused) {
            code = muteRemoteVideoStream(streamId, false)
            LogX.i(tag, "subscribe remote video stream streamId:$streamId streamLayer:$streamLayer code:$code")

            // This overwrites the unmute result, so the method returns only the stream-type call's
            // code; the unmute code is only logged.
            code = setRemoteVideoStreamType(streamId, streamLayer)
            LogX.iAPICallMessage(tag, "setup remote video stream type streamId:$streamId streamType:$streamLayer code:$code")
        }

        // Recorded whether or not paused, so resume and a later rejoin can apply it.
        updateSubscribedStreamVideoState(streamId, streamLayer)
        return code
    }

    fun subscribeRemoteAudioStream(streamId: String): Int {
        if (streamId.isEmpty()) {
            return errCode
        }

        var code = -1
        if (!isPaused) {
            code = muteRemoteAudioStream(streamId, false)
            LogX.iAPICallMessage(tag, "subscribe remote audio stream streamId:$streamId code:$code")
        }
        updateSubscribedStreamAudioState(streamId)
        return code
    }

    fun unsubscribeRemoteVideoStream(streamId: String): Int {
        if (streamId.isEmpty()) return errCode
        // Unlike subscribing, unsubscribing mutes through the engine even while paused.
        val code = muteRemoteVideoStream(streamId, true)
        LogX.iAPICallMessage(tag, "unsubscribe remote video stream streamId:$streamId code:$code")
        // Does nothing to the map if the stream was never subscribed.
        updateUnsubscribedStreamVideoState(streamId)
        return code
    }

    fun unsubscribeRemoteAudioStream(streamId: String): Int {
        if (streamId.isEmpty()) {
            return errCode
        }
        val code = muteRemoteAudioStream(streamId, true)
        LogX.iAPICallMessage(tag, "unsubscribe remote audio stream streamId:$streamId code:$code")
        updateUnsubscribedStreamAudioState(streamId)
        return code
    }

    /**
     * Acts on the whole connection through the engine only; the subscription map and isPaused are
     * left unchanged.
     */
    fun muteAllRemoteVideoStreams(mute: Boolean): Int {
        val code = kit.muteAllRemoteVideoStreamsEx(mute, channel)
        LogX.iAPICallMessage(tag, "mute all remote video streams mute:$mute code:$code")
        return code
    }

    fun muteAllRemoteAudioStreams(mute: Boolean): Int {
        val code = kit.muteAllRemoteAudioStreamsEx(mute, channel)
        LogX.iAPICallMessage(tag, "mute all remote audio streams, mute:$mute code:$code")
        return code
    }

    private fun updateSubscribedStreamVideoState(
        streamId: String,
        streamLayer: AgoraRteStreamLayer,
    ): AgoraRtcSubscribedStream {
        val r = getOrCreateSubscribedObject(streamId)
        r.videoStream = true
        r.streamLayer = streamLayer
        return r
    }

    /**
     * Example: stream "7" has audio and video. Unsubscribing video keeps its entry because
     * audioStream is still true. Unsubscribing audio afterwards removes the entry.
     */
    private fun updateUnsubscribedStreamVideoState(streamId: String): AgoraRtcSubscribedStream? {
        val r = subscribedStreams[streamId] ?: return null
        r.videoStream = false
        if (!r.audioStream) {
            subscribedStreams.remove(streamId)
        }
        return r
    }

    private fun updateSubscribedStreamAudioState(streamId: String): AgoraRtcSubscribedStream {
        val r = getOrCreateSubscribedObject(streamId)
        r.audioStream = true
        return r
    }

    private fun updateUnsubscribedStreamAudioState(streamId: String): AgoraRtcSubscribedStream? {
        val r = subscribedStreams[streamId] ?: return null
        r.audioStream = false
        if (!r.videoStream) {
            subscribedStreams.remove(streamId)
        }
        return r
    }

    /**
     * Reuses an existing entry, so subscribing again only updates its flags or layer.
     */
    private fun getOrCreateSubscribedObject(streamId: String): AgoraRtcSubscribedStream {
        var r: AgoraRtcSubscribedStream? = subscribedStreams[streamId]
        if (null == r) {
            r = AgoraRtcSubscribedStream()
            subscribedStreams[streamId] = r
        }
        return r
    }

    fun onRemoteStreamJoined(streamId: String, channelId: String) {
        val streamUid: Int = AgoraRteResult.uidConvert(streamId)
        // A join reported for a different channel id is logged and otherwise ignored.
        if (channelId != channel.channelId) {
            LogX.e(tag, "remote stream joined with wrong channel:$channelId")
            return
        }
        // Mute the newly joined stream, then restore any subscription recorded for it
        kit.muteRemoteAudioStreamEx(streamUid, true, channel)
        kit.muteRemoteVideoStreamEx(streamUid, true, channel)
        // This goes through the public subscribe methods, so while paused the stream only stays
        // muted and its record is rewritten.
        resubscribeStream(streamId)
    }

    private fun resubscribeStream(streamId: String) {
        // A stream with no recorded subscription stays muted after joining.
        val item: AgoraRtcSubscribedStream = subscribedStreams[streamId] ?: return
        LogX.i(tag, "resubscribe stream start")
        if (item.videoStream) {
            subscribeRemoteVideoStream(streamId, item.streamLayer)
        }
        if (item.audioStream) {
            subscribeRemoteAudioStream(streamId)
        }
        LogX.i(tag, "resubscribe stream end")
    }

    fun resume() {
        LogX.i(tag, "resume isPaused:$isPaused")
        // Only acts on a paused subscriber, so calling resume twice does nothing the second time.
        if (isPaused) {
            isPaused = false
            for (entry in subscribedStreams.entries) {
                val streamId = entry.key
                val item = entry.value
                muteAgoraRtcSubscribedStream(streamId, item, false)
            }
        }
    }

    fun pause() {
        LogX.i(tag, "pause isPaused:$isPaused")
        // Has no guard, so calling it again re-mutes every recorded stream.
        isPaused = true
        for (entry in subscribedStreams.entries) {
            val streamId = entry.key
            val item = entry.value
            muteAgoraRtcSubscribedStream(streamId, item, true)
        }
    }

    private fun muteAgoraRtcSubscribedStream(streamId: String, item: AgoraRtcSubscribedStream, muted: Boolean) {
        if (item.audioStream) {
            val code = muteRemoteAudioStream(streamId, muted)
            LogX.iAPICallMessage(tag, "remote audio stream streamId:$streamId muted:$muted code:$code")
        }
        if (item.videoStream) {
            val code = muteRemoteVideoStream(streamId, muted)
            LogX.iAPICallMessage(tag, "remote video stream streamId:$streamId muted:$muted code:$code")
            // On unmute, the recorded layer is applied again after unmuting, in the same order as
            // subscribeRemoteVideoStream.
            if (!muted) {
                setRemoteVideoStreamType(streamId, item.streamLayer)
            }
        }
    }
}
