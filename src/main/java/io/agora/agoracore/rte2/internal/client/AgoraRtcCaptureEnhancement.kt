/*
 * Connects the SDK's audio and video enhancement interfaces to one RtcEngineEx. Beauty and virtual
 * background each keep a reused engine options object and an on/off flag. Every setter or toggle
 * resends the full current state, so options and the switch can be changed in either order.
 * Denoise, AGC and AEC are driven by JSON strings passed to setParameters and read back with
 * getParameters. The video methods wrap engine codes into AgoraRteError, while the audio methods
 * return raw Int codes.
 */
package io.agora.agoracore.rte2.internal.client

import io.agora.agoracore.rte2.code.ErrorCodeModule
import io.agora.agoracore.rte2.code.ErrorCodeService
import io.agora.agoracore.rte2.pub.bean.AgoraRteBeautyOptions
import io.agora.agoracore.rte2.pub.bean.AgoraRteVirtualBackgroundOptions
import io.agora.agoracore.rte2.pub.track.api.AgoraRteAudioEffectEnhancer
import io.agora.agoracore.rte2.pub.track.api.AgoraRteVideoEffectEnhancer
import io.agora.agoracore.rte2.pub.track.bean.AgoraRtcAiDenoiseLevel
import io.agora.agoracore.rte2.utils.AgoraRteResult
import io.agora.agoracore.rte2.utils.AgoraRteUtils
import io.agora.agoracore.rte2.utils.LogX
import io.agora.core.common.error.AgoraRteError
import io.agora.rtc2.RtcEngineEx
import io.agora.rtc2.video.BeautyOptions
import io.agora.rtc2.video.SegmentationProperty
import io.agora.rtc2.video.VirtualBackgroundSource

class AgoraRtcCaptureEnhancement(var rtcEngineEx: RtcEngineEx) :
    AgoraRteAudioEffectEnhancer(),
    AgoraRteVideoEffectEnhancer {
    private val TAG = "AgoraRtcCaptureEnhancement"

    /**
     * One BeautyOptions instance is kept for the object's lifetime and passed to every
     * setBeautyEffectOptions call, so values set by setBeautyOptions persist across enable and
     * disable.
     */
    private val beautyOptions = BeautyOptions()
    /**
     * Starts false, so options set before enableBeauty are sent to the engine with the effect
     * switched off.
     */
    private var enableBeauty = false

    /**
     * Reused across calls: setVirtualBackgroundOptions only overwrites fields it has values for,
     * so earlier values survive.
     */
    private val backgroundSource = VirtualBackgroundSource()
    /**
     * Never modified after construction; this same instance is passed to every
     * enableVirtualBackground call.
     */
    private val property = SegmentationProperty()
    private var enableVirtualBackground = false

    /**
     * Holds the last requested level, starting at NONE; no parameters are sent for it until
     * setAiDenoiseLevel is called.
     */
    private var denoiseLevel = AgoraRtcAiDenoiseLevel.NONE

    override fun setBeautyOptions(beautyOptions: AgoraRteBeautyOptions): AgoraRteError? {
        // The debug log is written before any change, so it shows the switch state the new options
        // will be sent with.
        if (AgoraRteUtils.isDebugMode()) {
            LogX.iAPICallMessage(TAG, "enableBeauty=$enableBeauty, beautyOptions=$beautyOptions")
        }
        // Only these five fields are copied; any other field of the stored BeautyOptions keeps its
        // previous value.
        this.beautyOptions.rednessLevel = beautyOptions.rednessLevel
        this.beautyOptions.sharpnessLevel = beautyOptions.sharpnessLevel
        this.beautyOptions.lighteningLevel = beautyOptions.lighteningLevel
        this.beautyOptions.lighteningContrastLevel = beautyOptions.lighteningContrastLevel
        this.beautyOptions.smoothnessLevel = beautyOptions.smoothnessLevel
        // Sent with the current flag, so calling this while disabled stores the options without
        // turning the effect on.
        val code = rtcEngineEx.setBeautyEffectOptions(enableBeauty, this.beautyOptions)
        LogX.iAPICallMessage(
            TAG,
            "enableBeauty=$enableBeauty, beautyOptions=$beautyOptions" + " code:" + code
        )
        // Converts the engine's integer code into the nullable AgoraRteError, tagged with the
        // RTC_SDK service and the Rte_MediaControl module.
        return AgoraRteResult.handleResult(
            ErrorCodeService.RTC_SDK,
            ErrorCodeModule.Rte_MediaControl,
            code
        )
    }

    override fun enableBeauty(): AgoraRteError? {
        if (AgoraRteUtils.isDebugMode()) {
            LogX.iAPICallMessage(TAG, "enableBeauty=$enableBeauty")
        }
        // The flag is set before the engine call, so a failing call still leaves enableBeauty
        // true; the stored options are sent unchanged.
        enableBeauty = true
        val code = rtcEngineEx.setBeautyEffectOptions(enableBeauty, beautyOptions)
        LogX.iAPICallMessage(TAG, "enableBeauty=$enableBeauty" + " code:" + code)
        return AgoraRteResult.handleResult(
            ErrorCodeService.RTC_SDK,
            ErrorCodeModule.Rte_MediaControl,
            code
        )
    }

    override fun disableBeauty(): AgoraRteError? {
        if (AgoraRteUtils.isDebugMode()) {
            LogX.iAPICallMessage(TAG, "enableBeauty=$enableBeauty")
        }
        // The options are resent with false, which keeps them stored for a later enableBeauty.
        enableBeauty = false
        val code = rtcEngineEx.setBeautyEffectOptions(enableBeauty, beautyOptions)
        LogX.iAPICallMessage(TAG, "enableBeauty=$enableBeauty" + " code:" + code)
        return AgoraRteResult.handleResult(
            ErrorCodeService.RTC_SDK,
            ErrorCodeModule.Rte_MediaControl,
            code
        )
    }

    override fun setVirtualBackgroundOptions(virtualBackgroundOptions: AgoraRteVirtualBackgroundOptions): AgoraRteError? {
        if (AgoraRteUtils.isDebugMode()) {
            LogX.iAPICallMessage(
                TAG,
                "enableVirtualBackground=$enableVirtualBackground, virtualBackgroundOptions=$virtualBackgroundOptions"
            )
        }
        // The type is always replaced, while source and color below are replaced only when
        // non-null. For example, a call with a new type and a null source keeps the previously set
        // source.
        backgroundSource.backgroundSourceType = virtualBackgroundOptions.type.value
        virtualBackgroundOptions.source?.let {
            backgroundSource.source = it
        }
        virtualBackgroundOptions.color?.let {
            // The option's color is converted with toInt() to fit the engine field.
            backgroundSource.color = it.toInt()
        }
        // Sent with the current flag, so while the background is disabled this only updates the
        // stored source.
        val code = rtcEngineEx.enableVirtualBackground(
            enableVirtualBackground,
            backgroundSource,
            property
        )
        LogX.iAPICallMessage(
            TAG,
            "enableVirtualBackground=$enableVirtualBackground, virtualBackgroundOptions=$virtualBackgroundOptions" + " code:" + code
        )
        return AgoraRteResult.handleResult(
            ErrorCodeService.RTC_SDK,
            ErrorCodeModule.Rte_MediaControl,
            code
        )
    }

    override fun enableVirtualBackground(): AgoraRteError? {
        if (AgoraRteUtils.isDebugMode()) {
            LogX.iAPICallMessage(TAG, "enableVirtualBackground=$enableVirtualBackground")
        }
        // The flag changes before the call and is not reverted if the engine returns an error.
        enableVirtualBackground = true
        val code = rtcEngineEx.enableVirtualBackground(
            enableVirtualBackground,
            backgroundSource,
            property
        )
        LogX.iAPICallMessage(TAG, "enableVirtualBackground=$enableVirtualBackground" + " code:" + code)
        return AgoraRteResult.handleResult(
            ErrorCodeService.RTC_SDK,
            ErrorCodeModule.Rte_MediaControl,
            code
        )
    }

    override fun disableVirtualBackground(): AgoraRteError? {
        if (AgoraRteUtils.isDebugMode()) {
            LogX.iAPICallMessage(TAG, "enableVirtualBackground=$enableVirtualBackground")
        }
        // The stored source is kept, so a later enableVirtualBackground restores the same
        // background.
        enableVirtualBackground = false
        val code = rtcEngineEx.enableVirtualBackground(
            enableVirtualBackground,
            backgroundSource,
            property
        )
        LogX.iAPICallMessage(TAG, "enableVirtualBackground=$enableVirtualBackground" + " code:" + code)
        return AgoraRteResult.handleResult(
            ErrorCodeService.RTC_SDK,
            ErrorCodeModule.Rte_MediaControl,
            code
        )
    }

    override fun checkSatisfyVirtualBackgroundRequirements(): Boolean {
        // Both requirement checks use the same engine score and the same cut-off. A score of 65
        // passes and 64 fails.
        val score = rtcEngineEx.queryDeviceScore()
        LogX.iAPICallMessage(TAG, "scope=$score")
        return score >= 65
    }

    /**
     * Same test as checkSatisfyVirtualBackgroundRequirements, so the two checks always agree.
     */
    override fun checkSatisfyBeautyRequirements(): Boolean {
        val score = rtcEngineEx.queryDeviceScore()
        LogX.iAPICallMessage(TAG, "scope=$score")
        return score >= 65
    }

    override fun setAiDenoiseLevel(level: AgoraRtcAiDenoiseLevel): Int {
        LogX.iAPICallMessage(TAG, "setAiDenoiseLevel level=$level")
        // The level is recorded before any parameter is sent, so getAiDenoiseLevel reports it even
        // if the engine rejects a setting.
        denoiseLevel = level
        val parameters = ArrayList<String>()
        // Each level maps to a fixed, ordered list of JSON parameter strings. HIGH, MEDIUM and LOW
        // share most keys and differ only in some values, and LOW has no statNsOverDrive entry.
        when (level) {
            AgoraRtcAiDenoiseLevel.HIGH -> {
                parameters.add("{\"che.audio.aec.split_srate_for_48k\":16000}")
                parameters.add("{\"che.audio.sf.enabled\":true}")
                parameters.add("{\"che.audio.sf.ainsModelPref\":10}")
                parameters.add("{\"che.audio.sf.nsngAlgRoute\":12}")
                parameters.add("{\"che.audio.sf.statNsOverDrive\":110}")
                parameters.add("{\"che.audio.sf.statNsEnhFactor\":200}")
                parameters.add("{\"che.audio.sf.ainsKillHEBandFlag\":0}")
                parameters.add("{\"che.audio.sf.statNsLowerBound\":30}")
                parameters.add("{\"che.audio.sf.nsngMapInMaskMin\":150}")
                parameters.add("{\"che.audio.sf.nsngMapOutMaskMin\":0}")
                parameters.add("{\"che.audio.sf.nsngFinalMaskLowerBound\":0}")
                parameters.add("{\"che.audio.bgns_config\": {\"bgNSpreset\":3,\"bgNSmode\":3}}")
            }
            AgoraRtcAiDenoiseLevel.MEDIUM -> {
                parameters.add("{\"che.audio.aec.split_srate_for_48k\":16000}")
                parameters.add("{\"che.audio.sf.enabled\":true}")
                parameters.add("{\"che.audio.sf.ainsModelPref\":10}")
                parameters.add("{\"che.audio.sf.nsngAlgRoute\":12}")
                parameters.add("{\"che.audio.sf.statNsOverDrive\":90}")
                parameters.add("{\"che.audio.sf.statNsEnhFactor\":400}")
                parameters.add("{\"che.audio.sf.ainsKillHEBandFlag\":0}")
                parameters.add("{\"che.audio.sf.statNsLowerBound\":100}")
                parameters.add("{\"che.audio.sf.nsngMapInMaskMin\":150}")
                parameters.add("{\"che.audio.sf.nsngMapOutMaskMin\":0}")
                parameters.add("{\"che.audio.sf.nsngFinalMaskLowerBound\":0}")
                parameters.add("{\"che.audio.bgns_config\":{\"bgNSpreset\":1,\"bgNSmode\":0,\"bgNSThreshold\":25,\"bgNSAttackTime\":400,\"bgNSAttackHoldTime\":150,\"bgNSReleaseTime\":80,\"bgNSReleaseHoldTime\":10,\"bgNSThreshold_releaselevel\":18,\"bgNSThreshold_releasetime\":5000, \"bgNSMiniThreshold\":0, \"bgNSThreshold_startuptime\":30}}")
            }
            AgoraRtcAiDenoiseLevel.LOW -> {
                parameters.add("{\"che.audio.aec.split_srate_for_48k\":16000}")
                parameters.add("{\"che.audio.sf.enabled\":true}")
                parameters.add("{\"che.audio.sf.ainsModelPref\":10}")
                parameters.add("{\"che.audio.sf.nsngAlgRoute\":10}")
                parameters.add("{\"che.audio.sf.statNsEnhFactor\":200}")
                parameters.add("{\"che.audio.sf.ainsKillHEBandFlag\":0}")
                parameters.add("{\"che.audio.sf.statNsLowerBound\":30}")
                parameters.add("{\"che.audio.sf.nsngMapInMaskMin\":150}")
                parameters.add("{\"che.audio.sf.nsngMapOutMaskMin\":0}")
                parameters.add("{\"che.audio.sf.nsngFinalMaskLowerBound\":0}")
                parameters.add("{\"che.audio.bgns_config\": {\"bgNSpreset\":0}}")
            }
            // Turns off the two flags the other levels rely on and resets the bgns preset. It
            // writes false to the same key that aNSEnable reads.
            AgoraRtcAiDenoiseLevel.NONE -> {
                parameters.add("{\"che.audio.ans.enable\":false}")
                parameters.add("{\"che.audio.sf.enabled\":false}")
                parameters.add("{\"che.audio.bgns_config\": {\"bgNSpreset\":0}}")
            }
            else -> {}
        }
        // Parameters are sent one at a time in list order. The Int returned by each setParameters
        // call is not inspected.
        parameters.forEach {
            LogX.i(TAG, "setParameters : $it")
            rtcEngineEx.setParameters(it)
        }
        // The success code is returned once the loop finishes, whatever the individual
        // setParameters calls returned.
        return AgoraRteResult.successCode()
    }

    override fun getAiDenoiseLevel(): AgoraRtcAiDenoiseLevel {
        // Returns the stored value without querying the engine.
        return denoiseLevel
    }

    override val aGCEnable: Boolean get() {
        return try {
            // parseBoolean gives true only for a case-insensitive "true", so a null or any other
            // reply reads as false, as does any exception thrown by the query.
            java.lang.Boolean.parseBoolean(rtcEngineEx.getParameters("che.audio.agc.enable"))
        } catch (e: Exception) {
            false
        }
    }

    override fun enableAGC() : Int{
        LogX.iAPICallMessage(TAG, "enableAGC")
        // Returns the engine's raw Int code without wrapping it in AgoraRteError, unlike the
        // beauty and background methods.
        return rtcEngineEx.setParameters("{\"che.audio.agc.enable\":true}")
    }

    override fun disableAGC() : Int{
        LogX.iAPICallMessage(TAG, "disableAGC")
        return rtcEngineEx.setParameters("{\"che.audio.agc.enable\":false}")
    }

    override val aECEnable: Boolean get() {
        return try {
            // Reads the same key that enableAEC, disableAEC and the echo-cancellation methods
            // write.
            java.lang.Boolean.parseBoolean(rtcEngineEx.getParameters("che.audio.aec.enable"))
        } catch (e: Exception) {
            false
        }
    }

    override fun enableAEC() : Int{
        LogX.iAPICallMessage(TAG, "enableAEC")
        return rtcEngineEx.setParameters("{\"che.audio.aec.enable\":true}")
    }

    override fun disableAEC() : Int{
        LogX.iAPICallMessage(TAG, "disableAEC")
        return rtcEngineEx.setParameters("{\"che.audio.aec.enable\":false}")
    }

    override val aNSEnable: Boolean get() {
        // Reads the key that setAiDenoiseLevel(NONE) sets to false; no other method here writes
        // it.
        return try {
            java.lang.Boolean.parseBoolean(rtcEngineEx.getParameters("che.audio.ans.enable"))
        } catch (e: Exception) {
            false
        }
    }

    override fun enableEchoCancellation(): Int {
        // Writes the same key as enableAEC, without the API log line.
        return rtcEngineEx.setParameters("{\"che.audio.aec.enable\":true}")
    }

    override fun disableEchoCancellation() : Int{
        return rtcEngineEx.setParameters("{\"che.audio.aec.enable\":false}")
    }

    override fun getEchoCancellationEnable(): Boolean {
        // Same query as aECEnable, so both always return the same result.
        return try {
            java.lang.Boolean.parseBoolean(rtcEngineEx.getParameters("che.audio.aec.enable"))
        } catch (e: Exception) {
            false
        }
    }
}
