package io.agora.agoracore.rte2.pub.bean

/**
 * Generated equals compares payload arrays by reference, not by content.
 */
data class AgoraRteStreamMessage(
    val streamId: String,       // 流id
    val payload: ByteArray?     // byte array
)
