package io.agora.agoracore.rte2.internal.api

import io.agora.agoracore.rte2.internal.bean.AgoraRtcAccessPointConfig
import io.agora.core.common.error.AgoraRteError
import io.agora.core.common.obs.AgoraCallback

/**
 * Agora Rte Ap Detector
 */
internal interface IAgoraRteApDetector {
    /**
     * Init
     * @param internalRtcConfig rtc config(internal)
     * @param externalRtcConfig rtc config(external)
     * @param detectTimeout detect timeout
     * @param isRedetect is redetect
     */
    fun init(
        internalRtcConfig: AgoraRtcAccessPointConfig,
        externalRtcConfig: AgoraRtcAccessPointConfig,
        detectTimeout: Int,
        isRedetect: Boolean
    )

    /**
     * Set Config
     * @param internalRtcConfig rtc config(internal)
     * @param externalRtcConfig rtc config(external)
     * @param detectTimeout detect timeout
     * @param isRedetect is redetect
     */
    fun setConfig(
        internalRtcConfig: AgoraRtcAccessPointConfig,
        externalRtcConfig: AgoraRtcAccessPointConfig,
        detectTimeout: Int,
        isRedetect: Boolean
    )

    /**
     * Is Detect Required
     */
    fun isDetectRequired(): Boolean

    /**
     * Start
     */
    fun start(callback: AgoraCallback<AgoraRtcAccessPointConfig>? = null): Boolean

    /**
     * Stop
     */
    fun stop()

    /**
     * Restart
     */
    fun restart(callback: AgoraCallback<AgoraRtcAccessPointConfig>? = null): Boolean
    /**
     * Is Finished
     */
    fun isFinished(): Boolean

    /**
     * Get Available Rtc AccessPoint Config
     */
    fun getAvailableRtcAccessPointConfig(): AgoraRtcAccessPointConfig?

    /**
     * add observer
     */
    fun addObserver(observer: AgoraRteApDetectorObserver): AgoraRteError?

    /**
     * remove observer
     */
    fun removeObserver(observer: AgoraRteApDetectorObserver): AgoraRteError?
}
