/*
 * Short read-only names for the AGC, AEC and ANS switches of an audio effect enhancer, as the
 * audio effect enhancer reads them from the RTC client's capture enhancement. Each reads the
 * enhancer's own state on every access.
 */
package io.agora.agoracore.rte2.pub.track

import io.agora.agoracore.rte2.pub.track.api.AgoraRteAudioEffectEnhancer

/** Whether automatic gain control is on. */
internal val AgoraRteAudioEffectEnhancer.AGCEnable: Boolean
    get() = aGCEnable

/** Whether acoustic echo cancellation is on. */
internal val AgoraRteAudioEffectEnhancer.AECEnable: Boolean
    get() = aECEnable

/** Whether noise suppression is on. */
internal val AgoraRteAudioEffectEnhancer.ANSEnable: Boolean
    get() = aNSEnable
