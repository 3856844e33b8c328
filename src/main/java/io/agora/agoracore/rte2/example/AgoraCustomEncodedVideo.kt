/*
 * Publishes pre-encoded video frames to an Agora RTC channel through a custom encoded video track,
 * created in the constructor for the given codec type. join stores the RtcConnection, keyed by
 * streamId, and publishes the track as a broadcaster. pushVideoCodecFrame then wraps each buffer
 * in an EncodedVideoFrameInfo built from the codec size. trackId and connection are the shared
 * state: push, update and release need a positive trackId, while update and leave need a
 * connection. Call leave before release.
 */
package io.agora.agoracore.rte2.example

import io.agora.agoracore.rte2.code.ErrorCodeModule
import io.agora.agoracore.rte2.code.ErrorCodeService
import io.agora.agoracore.rte2.internal.bean.AgoraRteCodecSize
import io.agora.agoracore.rte2.utils.AgoraRteResult
import io.agora.agoracore.rte2.utils.LogX
import io.agora.core.common.error.AgoraRteError
import io.agora.core.common.obs.AgoraCallback
import io.agora.rtc2.ChannelMediaOptions
import io.agora.rtc2.EncodedVideoTrackOptions
import io.agora.rtc2.IRtcEngineEventHandler
import io.agora.rtc2.RtcConnection
import io.agora.rtc2.RtcEngineEx
import io.agora.rtc2.video.EncodedVideoFrameInfo
import java.nio.ByteBuffer

class AgoraCustomEncodedVideo (
    private val rtcEngine: RtcEngineEx,
    val codecType : Int
) {
    private val tag : String = "AgoraCodecChannel"
    /**
     * Holds the engine's result from createCustomEncodedVideoTrack, and -1 again after release.
     * Every operation here treats only positive values as usable.
     */
    var trackId : Int = -1
        private set
    /**
     * Set by join and cleared by leave.
     */
    private var connection : RtcConnection ?=null
    init {
        createTrack()
    }
    private fun createTrack():Int{
        val opt = EncodedVideoTrackOptions()
        opt.codecType = codecType
        trackId = rtcEngine.createCustomEncodedVideoTrack(opt)
        LogX.i(tag,"createTrack, trackId:${trackId}")
        return trackId
    }

    fun join(token: String,
             channelId:String,
             streamId : Int,
             callback: AgoraCallback<Any?>?) : Int{
        LogX.i(tag,"join codecChannel, channelId:${channelId} streamId:${streamId} trackId:${trackId}")

        // Throws IllegalStateException when the track id is zero or negative.
        check(trackId > 0){
            "call createTrack() first"
        }

        // streamId becomes the uid of the connection.
        connection = RtcConnection(channelId,streamId)

        val mediaOptions = ChannelMediaOptions()
        mediaOptions.apply {
            this.clientRoleType = io.agora.rtc2.Constants.CLIENT_ROLE_BROADCASTER
            this.publishEncodedVideoTrack = true
            // The track id is passed as customVideoTrackId so the join publishes this encoded
            // track.
            this.customVideoTrackId = trackId
        }

        return rtcEngine.joinChannelEx(token,connection,mediaOptions,object : IRtcEngineEventHandler() {

            override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
                super.onJoinChannelSuccess(channel, uid, elapsed)
                LogX.w(tag, "join codecChannel success, channel:${channel} uid:${uid} elapsed:${elapsed}")
                callback?.onSuccess(true)
            }

            override fun onConnectionStateChanged(state: Int, reason: Int) {
                super.onConnectionStateChanged(state, reason)
                // Only a join failure reaches the callback, and the error carries the connection
                // state.
                if (reason == io.agora.rtc2.Constants.CONNECTION_CHANGED_JOIN_FAILED){
                    LogX.w(tag, "join codecChannel failed, state:${state} reason:${reason}")
                    callback?.onFailure(AgoraRteError(state,"join channel failed"))
                }
            }
        })

    }
    fun pushVideoCodecFrame(data : ByteBuffer ?,isKeyFrame: Boolean,size: AgoraRteCodecSize): AgoraRteError?{
        // The lambda is inline, so its return exits pushVideoCodecFrame with the -1 error result
        // when the track id is not positive. check never gets to throw here.
        check(trackId > 0){
            return AgoraRteResult.handleResult(ErrorCodeService.RTC_SDK, ErrorCodeModule.Rte_StreamPlayer,-1)
        }
        // A fresh frame info is built for every call. Width, height and frame rate come from size,
        // while rotation and streamType are always 0.
        val frameInfo = EncodedVideoFrameInfo()

        frameInfo.apply {
            this.codecType = this@AgoraCustomEncodedVideo.codecType
            this.width = size.width
            this.height = size.height
            this.framesPerSecond = size.frameRate
            // 3: key frame, 4: delta frame
            this.frameType = if (isKeyFrame) 3 else 4
            this.rotation = 0
            this.streamType = 0
        }

        // The engine's return code is logged and then mapped to an AgoraRteError, or null, by
        // handleResult.
        val code = rtcEngine.pushExternalEncodedVideoFrameById(data, frameInfo, trackId)

        LogX.i(tag, "pushVideoCodecFrame trackId:${trackId} isKeyFrame:${isKeyFrame} width:${size.width} height:${size.height} fps:${size.frameRate} code:${code}")
        return AgoraRteResult.handleResult(ErrorCodeService.RTC_SDK, ErrorCodeModule.Rte_StreamPlayer,code)
    }

    /**
     * Only the encoded-track publish flag is changed on the existing connection. Returns -1 when
     * not joined or when the track is invalid.
     */
    fun updatePublishEncodedVideoTrack(publish: Boolean) : Int{
        if (trackId <=0 || connection == null){
            return -1;
        }
        val mediaOptions = ChannelMediaOptions();
        mediaOptions.apply {
            this.publishEncodedVideoTrack = publish
        }
        return rtcEngine.updateChannelMediaOptionsEx(mediaOptions,connection)
    }
    fun leave(): Int{
        if (connection == null){
            return -1;
        }

        // The connection is cleared whatever code comes back, so a repeated leave returns -1.
        val code = rtcEngine.leaveChannelEx(connection);
        connection = null;
        LogX.i(tag, "leave codecChannel, code:${code}")
        return code;
    }
    fun release(){
        // The id is reset after destroying the track, so a second release does nothing and later
        // pushes return the -1 error result.
        if (trackId > 0){
            rtcEngine.destroyCustomEncodedVideoTrack(trackId);
            trackId = -1;
        }
    }
}
