package io.agora.agoracore.rte2.pub.bean

/**
 * 接收到的远端音频流的统计信息。
 * @property receiveBitrate SDK 接收远端用户音频时适配后的码率, 单位为 bps。
 * @property receivedSampleRate 从接收的流计算 1s 内重采样的音频采样率, 单位为 Hz。
 * @property numOfChannels 远端音频流的编码声道数。
 */
data class AgoraRteRemoteAudioStats(
    val receiveBitrate: Int,
    val receivedSampleRate: Int,
    val numOfChannels: Int
)
