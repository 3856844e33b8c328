package io.agora.agoracore.rte2.pub.bean

/**
 * 流发布信息
 * @property sourceId 需要发布的流id
 * @property streamId sourceId对应的修改流id
 * @property token 流发布ID对应的rtc token
 * @property codec 编码格式
 * @property audioType 音频格式
 */
data class AgoraRtePublishStreamInfo (
    val sourceId: String,           // 需要发布的流id
    val streamId: String,           // sourceId对应的修改流id
    val token: String,              // 流发布ID对应的rtc token
    val codec: AgoraRteVideoCodecType? = null,  // 编码格式
    val audioType: AgoraRteAudioType? = null     // 音频格式
)
