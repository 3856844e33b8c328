/*
 * Forwards capture audio enhancement calls (AGC, AEC, AI denoise, echo cancellation, ANS query) to
 * the RTC client's captureEnhancement, and most setters then notify the registered observers.
 * Getters read straight from captureEnhancement with no local copy, so they always reflect the
 * client's state. Setters pass the client's Int result back unchanged.
 */
package io.agora.agoracore.rte2.pub.track

import io.agora.agoracore.rte2.internal.api.AbsAgoraRtcClient
import io.agora.agoracore.rte2.pub.track.api.AgoraRteAudioEffectEnhancer
import io.agora.agoracore.rte2.pub.track.bean.AgoraRtcAiDenoiseLevel

class AgoraRteAudioEffectEnhancerImpl(val rtcClient: AbsAgoraRtcClient) : AgoraRteAudioEffectEnhancer() {

    override val aGCEnable: Boolean get() {
        return rtcClient.captureEnhancement.aGCEnable
    }

    override fun enableAGC(): Int {
        // The also block runs the observer callback after the client call whatever result code it
        // returns, and that code is still what the method returns.
        return rtcClient.captureEnhancement.enableAGC().also {
            forEachObserver {
                it.onAGCUpdated(true)
            }
        }
    }

    override fun disableAGC(): Int {
        return rtcClient.captureEnhancement.disableAGC().also {
            forEachObserver {
                it.onAGCUpdated(false)
            }
        }
    }

    override val aECEnable: Boolean get() {
        return rtcClient.captureEnhancement.aECEnable
    }

    /**
     * Toggling AEC notifies no observer, so callers must read the state back through aECEnable.
     */
    override fun enableAEC(): Int {
        return rtcClient.captureEnhancement.enableAEC()
    }

    override fun disableAEC(): Int {
        return rtcClient.captureEnhancement.disableAEC()
    }

    override fun setAiDenoiseLevel(level: AgoraRtcAiDenoiseLevel): Int {
        // Observers get the level that was passed in, not a value read back from
        // captureEnhancement.
        return rtcClient.captureEnhancement.setAiDenoiseLevel(level).also {
            forEachObserver {
                it.onAiDenoiseLevelUpdated(level)
            }
        }
    }

    override fun getAiDenoiseLevel(): AgoraRtcAiDenoiseLevel {
        return rtcClient.captureEnhancement.getAiDenoiseLevel()
    }

    override val aNSEnable: Boolean get() {
        return rtcClient.captureEnhancement.aNSEnable
    }

    override fun enableEchoCancellation(): Int {
        return rtcClient.captureEnhancement.enableEchoCancellation().also {
            forEachObserver {
                it.onEchoCancellationUpdated(true)
            }
        }
    }

    override fun disableEchoCancellation(): Int {
        return rtcClient.captureEnhancement.disableEchoCancellation().also {
            forEachObserver {
                it.onEchoCancellationUpdated(false)
            }
        }
    }

    override fun getEchoCancellationEnable(): Boolean {
        return rtcClient.captureEnhancement.getEchoCancellationEnable()
    }

}
