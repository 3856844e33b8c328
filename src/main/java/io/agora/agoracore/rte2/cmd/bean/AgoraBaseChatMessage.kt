/*
 * Holds one chat message with its sender, text, optional sensitive words, timestamp and id.
 */
package io.agora.agoracore.rte2.cmd.bean

import io.agora.agoracore.rte2.pub.bean.AgoraBaseUserInfo

open class AgoraBaseChatMessage(
    val fromUser: AgoraBaseUserInfo,
    val message: String,
    val sensitiveWords: List<String>? = listOf<String>(),
    val timestamp:Long,
    val messageId: Int
)
