package io.agora.agoracore.rte2.internal.api

import android.view.View
import io.agora.agoracore.rte2.internal.bean.AgoraRtcAccessPointConfig
import io.agora.agoracore.rte2.internal.bean.AgoraRtcCameraCaptureParams
import io.agora.agoracore.rte2.internal.bean.AgoraRtcChannelType
import io.agora.agoracore.rte2.internal.bean.AgoraRtcDeviceInfo
import io.agora.agoracore.rte2.internal.bean.AgoraRtcScreenCaptureParams
import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioRawDataConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamLatencyLevel
import io.agora.agoracore.rte2.pub.bean.AgoraVideoRenderMode
import io.agora.core.common.http.bean.FcrRegion

/**
 * Agora Rtc Client
 */
interface IAgoraRtcClient {
    /**
     * Init
     * @param appId the app id
     * @param region the region
     * @param profile the profile
     * @param scenario the scenario
     * @param cameraCaptureParams the camera capture params
     * @param screenCaptureParams the screen capture params
     * @param logFileDir the log file dir
     * @param domainLimit the domain limit
     * @param cloudProxy the cloud proxy
     * @param cloudProxyType the cloud proxy type
     */
    fun init(
        appId: String,
        region: FcrRegion,
        profile: Int,
        scenario: Int,
        cameraCaptureParams: AgoraRtcCameraCaptureParams,
        screenCaptureParams: AgoraRtcScreenCaptureParams,
        logFileDir: String,
        domainLimit: Boolean,
        cloudProxy: Boolean,
        cloudProxyType: Int,
    )
    /**
     * Create Channel
     */
    fun createChannelClient(
        channelId: String,
        latencyLevel: AgoraRteStreamLatencyLevel,
        channelType: AgoraRtcChannelType
    ): AbsAgoraRtcChannelClient

    /**
     * Start Render Camera Preview
     * @param sourceId the source id
     * @param videoView the video view
     * @param renderMode the render mode
     * @param isMirror the is mirror
     * @param backgroundColor the background color
     * @param listener the listener
     */
    fun startRenderCameraPreview(
        sourceId: String,
        videoView: View,
        renderMode: AgoraVideoRenderMode,
        isMirror: Boolean,
        backgroundColor: Long?,
        listener: AgoraLocalRenderListener? = null
    ): Int
    /**
     * Set Access Point Config
     */
    fun setAccessPointConfig(config: AgoraRtcAccessPointConfig)
    /**
     * Stop Render Camera Preview
     */
    fun stopRenderCameraPreview(videoView: View): Int
    /**
     * Stop Render Screen Preview On All Canvas
     */
    fun stopRenderScreenPreviewOnAllCanvas(sourceId: String): Int
    /**
     * Set Parameters
     */
    fun setParameters(parameters: List<String>): Int
    /**
     * Set Audio Raw Data Config
     */
    fun setAudioRawDataConfig(audioRawDataConfig: AgoraRteAudioRawDataConfig): Int
    /**
     * Get Sdk Version
     */
    fun version(): String

    /**
     * Sets the channel profile on its own, apart from init, which takes the same Int profile along
     * with scenario and the other startup settings. Like the other setters here it returns an Int
     * result instead of taking a callback, so callers read the outcome straight from the call. The
     * profile is a plain Int rather than an enum, so this signature places no limit on which
     * values can be passed.
     */
    fun setChannelProfile(profile: Int): Int

    /**
     * Adjust Output Volume
     */
    fun adjustOutputVolume(volume: Int): Int
    /**
     * Get System Selected Microphone
     */
    fun getSystemSelectedMicrophone(): AgoraRtcDeviceInfo?
    /**
     * Get System Selected Speaker
     */
    fun getSystemSelectedSpeaker(): AgoraRtcDeviceInfo?
    /**
     * Query Device Score
     */
    fun queryDeviceScore(): Int
    /**
     * Release
     */
    fun release()
}
