/*
 * Stand-in for the media engine's constants: the numbers and enum types that the project passes to
 * the engine or compares engine answers with.
 */
package io.agora.rtc2

object Constants {
    const val CLIENT_ROLE_BROADCASTER = 1
    const val CLIENT_ROLE_AUDIENCE = 2
    const val CHANNEL_PROFILE_LIVE_BROADCASTING = 1
    const val AUDIO_SCENARIO_GAME_STREAMING = 3

    /** Connection change reason 4: joining failed (reason 1 is a successful join). */
    const val CONNECTION_CHANGED_JOIN_FAILED = 4

    enum class VideoSourceType {
        VIDEO_SOURCE_CAMERA_PRIMARY, VIDEO_SOURCE_CAMERA_SECONDARY, VIDEO_SOURCE_SCREEN_PRIMARY,
        VIDEO_SOURCE_SCREEN_SECONDARY, VIDEO_SOURCE_CAMERA_THIRD, VIDEO_SOURCE_CAMERA_FOURTH
    }

    enum class VideoStreamType { VIDEO_STREAM_HIGH, VIDEO_STREAM_LOW }

    enum class SimulcastStreamMode { DISABLE_SIMULCAST_STREAM, ENABLE_SIMULCAST_STREAM }

    enum class VideoScenario { APPLICATION_SCENARIO_MEETING }

    enum class StreamFallbackOptions { STREAM_FALLBACK_OPTION_AUDIO_ONLY }

    enum class AudioTrackType { AUDIO_TRACK_MIXABLE, AUDIO_TRACK_DIRECT }

    enum class BytesPerSample { TWO_BYTES_PER_SAMPLE }

    enum class AudioProfile(val value: Int) {
        DEFAULT(0);

        companion object {
            fun getValue(profile: AudioProfile) = profile.value
        }
    }

    /** CHATROOM is 5, the scenario the source manager restores after a screen share. */
    enum class AudioScenario(val value: Int) {
        CHATROOM(5);

        companion object {
            fun getValue(scenario: AudioScenario) = scenario.value
        }
    }
}
