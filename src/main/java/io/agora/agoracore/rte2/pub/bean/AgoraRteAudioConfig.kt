/*
 * Serializable holder of an audio profile and scenario, with getters that convert each to the
 * engine's integer code.
 */
package io.agora.agoracore.rte2.pub.bean

import io.agora.rtc2.Constants.AudioProfile
import io.agora.rtc2.Constants.AudioScenario
import java.io.Serializable

data class AgoraRteAudioConfig(
    var profile: AudioProfile = AudioProfile.DEFAULT,
    var scenario: AudioScenario = AudioScenario.CHATROOM
) : Serializable {
    /**
     * Computed on each read, so it follows a reassigned profile.
     */
    val profileValue
        get() = AudioProfile.getValue(profile)

    val scenarioValue
        get() = AudioScenario.getValue(scenario)
}
