@file:JvmName("AgoraLogReqKt")

package io.agora.agoracore.rte2.http.bean

/**
 * Default contentType of every AgoraLogReq, read once when this file's class loads.
 */
val LOG_CONTENT_TYPE = "application/octet-stream"
