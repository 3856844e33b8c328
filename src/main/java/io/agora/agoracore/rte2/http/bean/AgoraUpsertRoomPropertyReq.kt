/*
 * Not a data class, so equality is by identity; properties is required and cause may be null.
 */
package io.agora.agoracore.rte2.http.bean

class AgoraUpsertRoomPropertyReq(
    val properties: Map<String, Any?>,
    val cause: Map<String, Any?>?,
)
