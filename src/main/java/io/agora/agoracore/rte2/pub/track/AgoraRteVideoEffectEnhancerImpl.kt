/*
 * Exposes beauty and virtual background controls for captured video by forwarding each call to the
 * RTC client's captureEnhancement object. The two option setters log their argument through LogX
 * before delegating. The enable, disable and requirement checks delegate without logging. Results,
 * whether a nullable error or a boolean, are returned just as captureEnhancement gives them, and
 * this class keeps no state of its own.
 */
package io.agora.agoracore.rte2.pub.track

import io.agora.agoracore.rte2.internal.api.AbsAgoraRtcClient
import io.agora.agoracore.rte2.pub.bean.AgoraRteBeautyOptions
import io.agora.agoracore.rte2.pub.bean.AgoraRteVirtualBackgroundOptions
import io.agora.agoracore.rte2.pub.track.api.AgoraRteVideoEffectEnhancer
import io.agora.agoracore.rte2.utils.LogX
import io.agora.core.common.error.AgoraRteError

class AgoraRteVideoEffectEnhancerImpl(val rtcClient: AbsAgoraRtcClient) : AgoraRteVideoEffectEnhancer {
    companion object {
        /**
         * Tag passed to LogX for the option setter calls.
         */
        const val TAG = "AgoraRteVideoEffectEnhancer"
    }

    override fun setBeautyOptions(beautyOptions: AgoraRteBeautyOptions): AgoraRteError? {
        LogX.iAPICallParameters(TAG, "beautyOptions:$beautyOptions")
        return rtcClient.captureEnhancement.setBeautyOptions(beautyOptions)
    }

    override fun setVirtualBackgroundOptions(virtualBackgroundOptions: AgoraRteVirtualBackgroundOptions): AgoraRteError? {
        LogX.iAPICallParameters(TAG, "virtualBackgroundOptions:$virtualBackgroundOptions")
        return rtcClient.captureEnhancement.setVirtualBackgroundOptions(virtualBackgroundOptions)
    }

    /**
     * This class does not check whether setBeautyOptions was called first; that ordering is left
     * to captureEnhancement.
     */
    override fun enableBeauty(): AgoraRteError? {
        return rtcClient.captureEnhancement.enableBeauty()
    }

    override fun disableBeauty(): AgoraRteError? {
        return rtcClient.captureEnhancement.disableBeauty()
    }

    override fun enableVirtualBackground(): AgoraRteError? {
        return rtcClient.captureEnhancement.enableVirtualBackground()
    }

    override fun disableVirtualBackground(): AgoraRteError? {
        return rtcClient.captureEnhancement.disableVirtualBackground()
    }

    override fun checkSatisfyVirtualBackgroundRequirements(): Boolean {
        return rtcClient.captureEnhancement.checkSatisfyVirtualBackgroundRequirements()
    }

    override fun checkSatisfyBeautyRequirements(): Boolean {
        return rtcClient.captureEnhancement.checkSatisfyBeautyRequirements()
    }
}
