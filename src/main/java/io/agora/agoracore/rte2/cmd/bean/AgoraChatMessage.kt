/*
 * Extends the base chat message with an integer type; every other argument is passed straight to
 * AgoraBaseChatMessage.
 */
package io.agora.agoracore.rte2.cmd.bean

import io.agora.agoracore.rte2.pub.bean.AgoraBaseUserInfo

/**
 * sensitiveWords defaults to an empty list, but callers may still pass null.
 */
open class AgoraChatMessage(fromUser: AgoraBaseUserInfo,
                            message: String,
                            sensitiveWords: List<String>? = emptyList(),
                            timestamp: Long,
                            messageId: Int,
                            val type: Int): AgoraBaseChatMessage(fromUser, message, sensitiveWords, timestamp, messageId)
