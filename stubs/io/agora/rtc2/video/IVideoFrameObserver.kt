/*
 * Stand-in for the media engine's raw video observer. The stand-in captures and renders nothing, so
 * it keeps a registered observer but never calls it.
 */
package io.agora.rtc2.video

import io.agora.base.VideoFrame

interface IVideoFrameObserver {
    fun onCaptureVideoFrame(sourceType: Int, videoFrame: VideoFrame?): Boolean
    fun onPreEncodeVideoFrame(sourceType: Int, videoFrame: VideoFrame?): Boolean
    fun onMediaPlayerVideoFrame(videoFrame: VideoFrame?, mediaPlayerId: Int): Boolean
    fun onRenderVideoFrame(channelId: String?, uid: Int, videoFrame: VideoFrame?): Boolean
    fun getVideoFrameProcessMode(): Int
    fun getVideoFormatPreference(): Int
    fun getRotationApplied(): Boolean
    fun getMirrorApplied(): Boolean
    fun getObservedFramePosition(): Int

    companion object {
        const val PROCESS_MODE_READ_ONLY = 0
        const val VIDEO_PIXEL_DEFAULT = 0
        const val POSITION_POST_CAPTURER = 1
    }
}
