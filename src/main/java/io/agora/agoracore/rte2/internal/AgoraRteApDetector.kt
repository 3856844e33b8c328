/*
 * Selects an RTC access-point configuration by probing the internal server list first and the
 * external list only when the internal probe yields no valid result. AgoraRteDetectController does
 * the probing on a shared thread pool and reports back through listeners. The isDetecting and
 * isFinished flags gate start and restart. The chosen config is cached for
 * getAvailableRtcAccessPointConfig, passed to the caller's callback and announced to registered
 * observers. init must run before any other method, because the configs and the controller are
 * lateinit and are read by them.
 */
package io.agora.agoracore.rte2.internal

import io.agora.agoracore.rte2.code.ErrorCode
import io.agora.agoracore.rte2.code.ErrorCodeManager
import io.agora.agoracore.rte2.code.ErrorCodeModule
import io.agora.agoracore.rte2.code.ErrorCodeService
import io.agora.agoracore.rte2.internal.api.AgoraRteApDetectorObserver
import io.agora.agoracore.rte2.internal.api.IAgoraRteApDetector
import io.agora.agoracore.rte2.internal.bean.AgoraRtcAccessPointConfig
import io.agora.agoracore.rte2.internal.detector.AgoraRteDetectController
import io.agora.agoracore.rte2.utils.AgoraRteConstants
import io.agora.agoracore.rte2.utils.LogX
import io.agora.core.common.error.AgoraRteError
import io.agora.core.common.obs.AgoraCallback
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class AgoraRteApDetector : IAgoraRteApDetector {

    companion object {
        const val TAG = "AgoraRteApDetector"
        /**
         * In isDetectRequired, detection is needed when the longer server list has more than this
         * many entries or the shorter list has at least one.
         */
        private const val MIN_COUNT = 3
    }

    /**
     * A list, so adding the same observer twice makes it get notified twice. Copy-on-write, as an
     * observer may remove itself while being told the result on a detection thread.
     */
    private val observers = CopyOnWriteArrayList<AgoraRteApDetectorObserver>()

    /**
     * Replaced in resetStates because stop shuts this pool down, and a shut-down ExecutorService
     * rejects new tasks.
     */
    private var executors: ExecutorService = Executors.newCachedThreadPool()
    private lateinit var internalRtcConfig: AgoraRtcAccessPointConfig
    private lateinit var externalRtcConfig: AgoraRtcAccessPointConfig
    private var availableRtcAccessPointConfig: AgoraRtcAccessPointConfig? = null
    /**
     * Overwritten by init and handed unchanged to the detect controller.
     */
    private var apDetectTimeout = AgoraRteConstants.AP_DETECT_TIMEOUT
    /**
     * When false, restart never starts a new probe, but start is unaffected.
     */
    private var isReDetect = true
    private lateinit var detectController: AgoraRteDetectController

    /**
     * Together these form the lifecycle: idle (false/false), then detecting (true/false), then
     * finished (false/true).
     */
    private var isDetecting = false
    private var isFinished = false


    /**
     * Calls stop, which reads detectController, so this only works after init has run once. The
     * new pool is created before setConfig calls init, so the next controller receives a live
     * executor.
     */
    private fun resetStates() {
        isDetecting = false
        isFinished = false
        availableRtcAccessPointConfig = null
        stop()
        executors = Executors.newCachedThreadPool()
    }

    override fun init(
        internalRtcConfig: AgoraRtcAccessPointConfig,
        externalRtcConfig: AgoraRtcAccessPointConfig,
        detectTimeout: Int,
        isRedetect: Boolean
    ) {
        LogX.iAPICallParameters(
            TAG,
            "internalRtcConfig:$internalRtcConfig, externalRtcConfig:$externalRtcConfig, detectTimeout:$detectTimeout"
        )
        isReDetect = isRedetect
        apDetectTimeout = detectTimeout

        this.internalRtcConfig = internalRtcConfig
        this.externalRtcConfig = externalRtcConfig

        // The controller captures the executor that is current at this moment, which is why
        // resetStates swaps the pool before init is called again.
        this.detectController = AgoraRteDetectController(apDetectTimeout, executors)

        // Without probing, the first config that passes isValidate is used, internal before
        // external, and null when neither passes.
        if (!isDetectRequired()) {
            availableRtcAccessPointConfig =
                if (internalRtcConfig.isValidate) {
                    internalRtcConfig
                } else if (externalRtcConfig.isValidate) {
                    externalRtcConfig
                } else null
        }
    }

    override fun setConfig(
        internalRtcConfig: AgoraRtcAccessPointConfig,
        externalRtcConfig: AgoraRtcAccessPointConfig,
        detectTimeout: Int,
        isRedetect: Boolean
    ) {
        LogX.iAPICallParameters(
            TAG,
            "internalRtcConfig:$internalRtcConfig, externalRtcConfig:$externalRtcConfig, detectTimeout:$detectTimeout"
        )
        // If neither config passes validation, the call returns before resetStates, so the running
        // detection and the cached result stay as they were.
        if (!internalRtcConfig.isValidate && !externalRtcConfig.isValidate) {
            LogX.w(TAG, "internalRtcConfig and externalRtcConfig verification failed")
            return
        }
        resetStates()
        init(internalRtcConfig, externalRtcConfig, detectTimeout, isRedetect)
    }

    override fun isDetectRequired(): Boolean {
        // Worked examples: with 0 internal and 2 external servers, min=0 and max=2, so no
        // detection; with 0 and 5, max=5>3 gives true; with 1 and 1, min=1>0 gives true.
        val minCount = internalRtcConfig.serverList.size.coerceAtMost(externalRtcConfig.serverList.size)
        val maxCount = internalRtcConfig.serverList.size.coerceAtLeast(externalRtcConfig.serverList.size)
        val isDetect = (maxCount > MIN_COUNT || minCount > 0)
        LogX.i(TAG, "isDetectRequired $isDetect")
        return isDetect
    }

    override fun start(callback: AgoraCallback<AgoraRtcAccessPointConfig>?): Boolean {
        // start succeeds only once per lifecycle, because after a run completes isFinished stays
        // true and only restart, or setConfig through resetStates, can begin another probe.
        if (isDetectRequired() && !isFinished && !isDetecting) {
            LogX.iAPICallMessage(TAG, "start")
            detecting()
            startDetect { rtcAccessPointConfig ->
                detected()
                if (rtcAccessPointConfig.isValidate) {
                    callback?.onSuccess(rtcAccessPointConfig)
                    observers.forEach { it.onDetectionSuccess() }
                } else {
                    val code = ErrorCodeManager.getCode(
                        ErrorCodeService.Rte_Client,
                        ErrorCodeModule.Rte_ApDetect,
                        ErrorCode.AP_DETECT_FAILED.value
                    )
                    // The error message is empty, so callers can tell this failure apart only by
                    // its code.
                    callback?.onFailure(AgoraRteError(code, ""))
                    observers.forEach { it.onDetectionFailure() }
                }
            }
            return true
        }
        return false
    }

    /**
     * Every probe chain starts with the internal config, and the external stage is reached only
     * from onInternalDetectionEnd.
     */
    private fun startDetect(callback: (rtcAccessPointConfig: AgoraRtcAccessPointConfig) -> Unit) {
        // stop (the engine's logout) shut the pool down; a later detection runs on a new one.
        if (executors.isShutdown) {
            executors = Executors.newCachedThreadPool()
            detectController = AgoraRteDetectController(apDetectTimeout, executors)
        }
        detectController.start(
            internalRtcConfig,
            object : AgoraRteDetectController.AgoraRteDetectControllerListener {
                override fun onDetectionEnd(rtcAccessPointConfig: AgoraRtcAccessPointConfig) {
                    // 内部探测结束
                    onInternalDetectionEnd(rtcAccessPointConfig, callback)
                }
            })
    }

    /**
     * The internal result wins if it passes isValidate. Otherwise the external config is used
     * as-is when its list contains a public server, and in any other case a second probe is run on
     * the external list. Each path invokes callback exactly once.
     */
    private fun onInternalDetectionEnd(rtcAccessPointConfig: AgoraRtcAccessPointConfig, callback: (rtcAccessPointConfig: AgoraRtcAccessPointConfig) -> Unit) {
        LogX.iAPICallParameters(TAG, "availableIpList:${rtcAccessPointConfig.serverList}")
        if (rtcAccessPointConfig.isValidate) {
            availableRtcAccessPointConfig = rtcAccessPointConfig
            LogX.iAPICallMessage(TAG, "onDetectionSuccess rtcAccessPointConfig:$rtcAccessPointConfig")
            callback.invoke(rtcAccessPointConfig)
        } else if (externalRtcConfig.isServerListContainsPublicAgora) {
            // 当用户配的接入点包含public接入点时直接使用该接入点，不需要探测
            onExternalDetectionEnd(externalRtcConfig)
            // The whole external config is passed on rather than a probed subset.
            callback.invoke(externalRtcConfig)
        } else {
            // 外部探测
            detectController.start(externalRtcConfig, object : AgoraRteDetectController.AgoraRteDetectControllerListener {
                override fun onDetectionEnd(rtcAccessPointConfig: AgoraRtcAccessPointConfig) {
                    onExternalDetectionEnd(rtcAccessPointConfig)
                    callback.invoke(rtcAccessPointConfig)
                }
            })
        }
    }

    /**
     * Caches the result only when it validates, so a failed external probe leaves
     * availableRtcAccessPointConfig unchanged.
     */
    private fun onExternalDetectionEnd(rtcAccessPointConfig: AgoraRtcAccessPointConfig) {
        LogX.iAPICallParameters(TAG, "availableIpList:${rtcAccessPointConfig.serverList}")
        if (rtcAccessPointConfig.isValidate) {
            availableRtcAccessPointConfig = rtcAccessPointConfig
            LogX.iAPICallMessage(TAG, "onDetectionSuccess rtcAccessPointConfig:$rtcAccessPointConfig")
        } else {
            LogX.iAPICallMessage(TAG, "onDetectionFailure")
        }
    }

    private fun detecting() {
        isDetecting = true
        isFinished = false
    }

    private fun detected() {
        isDetecting = false
        isFinished = true
    }

    /**
     * Both the controller and the pool are stopped; a stopped detection no longer counts as
     * running, so start or restart may begin another.
     */
    override fun stop() {
        isDetecting = false
        detectController.stop()
        executors.shutdown()
    }

    override fun restart(callback: AgoraCallback<AgoraRtcAccessPointConfig>?): Boolean {
        var requestFlag = false
        val isDetectRequired = isDetectRequired()
        LogX.iAPICallMessage(TAG, "restart isDetectRequired:$isDetectRequired isDetecting:$isDetecting isReDetect:$isReDetect")
        // Unlike start, this ignores isFinished, so a completed probe can be repeated. It is still
        // refused while a probe is running or when isReDetect is false.
        if (isDetectRequired && !isDetecting && isReDetect) {
            isFinished = false
            detecting()
            // Shares the probe chain with start but notifies observers through the redetection
            // callbacks.
            startDetect { rtcAccessPointConfig ->
                detected()
                if (rtcAccessPointConfig.isValidate) {
                    callback?.onSuccess(rtcAccessPointConfig)
                    observers.forEach { it.onRedetectionSuccess() }
                } else {
                    val code = ErrorCodeManager.getCode(
                        ErrorCodeService.Rte_Client,
                        ErrorCodeModule.Rte_ApDetect,
                        ErrorCode.AP_DETECT_FAILED.value
                    )
                    callback?.onFailure(AgoraRteError(code, ""))
                    observers.forEach { it.onRedetectionFailure() }
                }
            }
            requestFlag = true
        }
        LogX.i(TAG, requestFlag.toString())
        return requestFlag
    }

    override fun isFinished(): Boolean = isFinished

    /**
     * Returns null until a probe or the no-detection path in init has produced a valid config.
     */
    override fun getAvailableRtcAccessPointConfig(): AgoraRtcAccessPointConfig? {
        LogX.i(TAG, availableRtcAccessPointConfig.toString())
        return availableRtcAccessPointConfig
    }

    /**
     * Always returns null.
     */
    override fun addObserver(observer: AgoraRteApDetectorObserver): AgoraRteError? {
        observers.add(observer)
        return null
    }

    override fun removeObserver(observer: AgoraRteApDetectorObserver): AgoraRteError? {
        // Removes only the first matching registration.
        observers.remove(observer)
        return null
    }
}
