/*
 * Holds the settings for creating a local media stream: the stream type is required, the name is
 * optional, and the video and audio sources default to camera and microphone. The two source IDs
 * are set after construction; because they are declared in the class body, the generated equals,
 * hashCode, copy and toString ignore them.
 */
package io.agora.agoracore.rte2.pub.bean

/**
 * 创建本地媒体流时的配置项
 */
data class AgoraRteLocalStreamCreateConfig(
    /**
     * 流名称
     */
    var streamName: String? = null,
    /**
     * 流类型
     */
    var streamType: AgoraRteStreamType,
    /**
     * 视频本地源类型
     */
    var videoSourceType: AgoraRteVideoSourceType = AgoraRteVideoSourceType.CAMERA,
    /**
     * 音频本地源类型
     */
    var audioSourceType: AgoraRteAudioSourceType = AgoraRteAudioSourceType.MIC
) {
    /**
     * 视频源ID
     */
    var videoSourceId: String? = null
        /**
         * 视频源ID
         *
         * @param videoSourceId 视频源ID
         */
        set(videoSourceId) {
            // Stores the value as given; null is accepted and is also the default.
            field = videoSourceId
        }

    /**
     * 音频源ID
     */
    var audioSourceId: String? = null
        /**
         * 音频源ID
         *
         * @param audioSourceId 音频源ID
         */
        set(audioSourceId) {
            // Same as the video ID: stored unchanged, null allowed.
            field = audioSourceId
        }
}
