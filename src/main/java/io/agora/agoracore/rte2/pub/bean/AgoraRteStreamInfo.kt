/*
 * Holds one stream's mutable media state: source types, device states, on/off switches, owner and
 * connector type. The query methods combine these fields, and streamType folds the two switches
 * into one of four values. Equality rests on streamId alone, and construction replaces a missing
 * name with the default.
 */
package io.agora.agoracore.rte2.pub.bean

import io.agora.agoracore.rte2.pub.track.utils.AgoraRteTrackUtils

/**
 *  流信息
 */
data class AgoraRteStreamInfo(
    /**
     * 主键，不可修改
     * */
    val streamId: String,
    /**
     * 自定义流名
     * */
    var streamName: String?,
    /**
     * 视频流类型
     * */
    var videoSourceType: AgoraRteVideoSourceType,
    /**
     * 音频流类型
     * */
    var audioSourceType: AgoraRteAudioSourceType,
    /**
     * 视频流设备状态
     * */
    var videoSourceState: AgoraRteMediaSourceState,
    /**
     * 音频流设备状态
     * */
    var audioSourceState: AgoraRteMediaSourceState,
    /**
     * 视频流开关状态
     * */
    var videoState: AgoraMediaState,
    /**
     * 音频流开关状态
     * */
    var audioState: AgoraMediaState,
    /**
     * 流拥有者信息
     * */
    val owner: AgoraBaseUserInfo,
    /**
     * 更新时间
     * */
    var updateTime: Long?,

    /**视频流源ID*/
    var videoSourceId: String? = null,
    /**音频流源ID*/
    var audioSourceId: String? = null,
    /**连麦类型*/
    var connectorType: AgoraRteRoomConnectorType = AgoraRteRoomConnectorType.NONE
) {

    /**
     * Runs on construction and on copy(), so a null or empty streamName always ends up as
     * DEF_STREAM_NAME.
     */
    init {
        if (streamName.isNullOrEmpty()) {
            streamName = DEF_STREAM_NAME
        }
    }

    companion object {
        /**
         * 默认流名
         * */
        const val DEF_STREAM_NAME = "default"
    }

    /**
     * Ignores the switch and device states: a camera stream with connectorType NONE counts as main
     * even when its video is not Open.
     */
    fun isMainStream() = connectorType == AgoraRteRoomConnectorType.NONE
            && videoSourceType == AgoraRteVideoSourceType.CAMERA

    fun hasCameraVideoStream() =
        videoState == AgoraMediaState.Open
                && videoSourceType == AgoraRteVideoSourceType.CAMERA

    /**
     * Requires all three conditions: videoState Open, source SCREEN and device state OPEN. An open
     * screen stream whose device state is not OPEN returns false.
     */
    fun isScreenVideoEnable(): Boolean {
        return hasScreenVideoStream() && isOpenScreenVideoDevice()
    }

    // 视频源为屏幕共享，且设备状态为开启
    fun isOpenScreenVideoDevice(): Boolean {
        return videoSourceType == AgoraRteVideoSourceType.SCREEN
                && videoSourceState == AgoraRteMediaSourceState.OPEN
    }

    // 视频流开启，且视频源为屏幕共享
    fun hasScreenVideoStream(): Boolean {
        return videoState == AgoraMediaState.Open && videoSourceType == AgoraRteVideoSourceType.SCREEN
    }

    fun isScreenStream() = videoSourceType == AgoraRteVideoSourceType.SCREEN

    /**
     * Computed on each read from the current switches. For example, video Open with audio not Open
     * gives VIDEO, and neither Open gives NONE.
     */
    val streamType: AgoraRteStreamType
        get() = if (videoState == AgoraMediaState.Open && audioState == AgoraMediaState.Open) {
            AgoraRteStreamType.BOTH
        } else if (videoState === AgoraMediaState.Open) {
            AgoraRteStreamType.VIDEO
        } else if (audioState === AgoraMediaState.Open) {
            AgoraRteStreamType.AUDIO
        } else {
            AgoraRteStreamType.NONE
        }

    /**
     * The codec of a custom encoded video source, read from the prefix of videoSourceId; null for
     * a camera or screen source.
     */
    val videoCodecType: AgoraRteVideoCodecType?
        get() = videoSourceId?.let { AgoraRteTrackUtils.getSourceType(it) }?.videoCodecType

    /**
     * CUSTOM for a custom audio source, read from the prefix of audioSourceId; null otherwise.
     */
    val audioType: AgoraRteAudioType?
        get() = audioSourceId?.let { AgoraRteTrackUtils.getSourceType(it) }?.audioType

    /**
     * Compares only streamId, so two snapshots of one stream with different states are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null || other !is AgoraRteStreamInfo) {
            return false
        }
        return other.streamId == streamId
    }

    /**
     * Rests on streamId alone, as equals does.
     */
    override fun hashCode(): Int {
        return streamId.hashCode()
    }

    override fun toString(): String {
        return "AgoraRteStreamInfo(streamId='$streamId', streamName=$streamName, videoSourceType=$videoSourceType, audioSourceType=$audioSourceType, videoSourceState=$videoSourceState, audioSourceState=$audioSourceState, videoState=$videoState, audioState=$audioState, videoSourceId=$videoSourceId, audioSourceId=$audioSourceId, connectorType=$connectorType, owner=$owner)"
    }


}
