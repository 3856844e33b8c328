/*
 * Stand-in for the media engine's configuration and option holders: the engine config, a channel
 * connection, per-connection media options and the capture, simulcast and encoded-track settings.
 */
package io.agora.rtc2

import android.content.Context
import io.agora.rtc2.video.VideoEncoderConfiguration

class RtcEngineConfig {
    var mContext: Context? = null
    var mAppId: String? = null
    var mDomainLimit = false
    var mAreaCode = 0
    var mEventHandler: IRtcEngineEventHandler? = null
    val logConfig = LogConfig()

    class LogConfig {
        var fileSizeInKB = 1024
    }
}

/** A channel and the local uid in it; the engine tells connections apart by these two values. */
class RtcConnection() {
    var channelId: String? = null
    var localUid = 0

    constructor(channelId: String?, uid: Int) : this() {
        this.channelId = channelId
        this.localUid = uid
    }

    override fun toString() = "RtcConnection(channelId=$channelId, localUid=$localUid)"
}

/**
 * A null field leaves that option as it is: the engine merges the set fields into the options it
 * keeps for the connection.
 */
class ChannelMediaOptions {
    var clientRoleType: Int? = null
    var audienceLatencyLevel: Int? = null
    var channelProfile: Int? = null
    var channelType: Int? = null
    var autoSubscribeAudio: Boolean? = null
    var autoSubscribeVideo: Boolean? = null
    var enableAudioRecordingOrPlayout: Boolean? = null
    var publishCameraTrack: Boolean? = null
    var publishMicrophoneTrack: Boolean? = null
    var publishScreenCaptureVideo: Boolean? = null
    var publishScreenCaptureAudio: Boolean? = null
    var publishCustomAudioTrack: Boolean? = null
    var publishCustomAudioTrackId: Int? = null
    var publishEncodedVideoTrack: Boolean? = null
    var customVideoTrackId: Int? = null

    /** Copies every field that is set in [other] onto this object. */
    internal fun merge(other: ChannelMediaOptions) = apply {
        for (field in ChannelMediaOptions::class.java.declaredFields) {
            field.isAccessible = true
            field.get(other)?.let { field.set(this, it) }
        }
    }

    override fun toString() = ChannelMediaOptions::class.java.declaredFields
        .onEach { it.isAccessible = true }
        .filter { it.get(this) != null }
        .joinToString(prefix = "ChannelMediaOptions(", postfix = ")") { "${it.name}=${it.get(this)}" }
}

class ClientRoleOptions {
    var audienceLatencyLevel = 2
}

class SimulcastStreamConfig {
    var dimensions = VideoEncoderConfiguration.VideoDimensions(160, 120)
    var bitrate = 65
    var framerate = 5
}

class ScreenCaptureParameters {
    var captureAudio = false
    var captureVideo = true
    val videoCaptureParameters = VideoCaptureParameters()

    class VideoCaptureParameters {
        var width = 1280
        var height = 720
        var framerate = 15
        var bitrate = 0
    }
}

class EncodedVideoTrackOptions {
    var codecType = 2
}
