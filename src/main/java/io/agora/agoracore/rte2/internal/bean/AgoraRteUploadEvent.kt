/*
 * A client event that AgoraRteMonitor.uploadEvent sends to the scene server for this user.
 */
package io.agora.agoracore.rte2.internal.bean

/**
 * eventId names the event, sceneId the scene it belongs to, and payload carries its content.
 */
data class AgoraRteUploadEvent(
    val eventId: Int,
    val sceneId: String,
    val payload: Map<String, Any>
)
