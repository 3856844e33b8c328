/*
 * Callbacks reporting changes to echo cancellation, AGC and the AI denoise level.
 */
package io.agora.agoracore.rte2.pub.track.observer

import io.agora.agoracore.rte2.pub.track.bean.AgoraRtcAiDenoiseLevel

interface AgoraRteAudioEffectEnhancerObserver {
    fun onEchoCancellationUpdated(enable: Boolean)

    fun onAGCUpdated(enable: Boolean)

    fun onAiDenoiseLevelUpdated(level: AgoraRtcAiDenoiseLevel)
}
