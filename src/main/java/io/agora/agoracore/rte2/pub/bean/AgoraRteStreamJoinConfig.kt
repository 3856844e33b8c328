/*
 * Mutable settings for joining a stream, defaulting to no stream type, camera video and microphone
 * audio.
 */
package io.agora.agoracore.rte2.pub.bean

data class AgoraRteStreamJoinConfig(
    var videoSourceId: String? = null,              // 视频源id
    var audioSourceId: String? = null,              // 音频源id
    var streamName: String? = null,                 // 流名
    var streamType: AgoraRteStreamType = AgoraRteStreamType.NONE,                   // 流类型
    var videoSourceType: AgoraRteVideoSourceType = AgoraRteVideoSourceType.CAMERA,  // 视频源类型
    var audioSourceType: AgoraRteAudioSourceType = AgoraRteAudioSourceType.MIC,     // 音频源类型
    var audioType: AgoraRteAudioType? = null,       // 音频类型
) {
    /**
     * Declared in the body, so the data class's equals, hashCode, copy and toString ignore both
     * state fields.
     */
    var videoSourceState = 0         // 默认为0
    var audioSourceState = 0         // 默认为0
}
