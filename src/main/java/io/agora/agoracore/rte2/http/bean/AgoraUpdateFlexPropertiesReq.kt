/*
 * Update request with optional increments, properties and cause maps, each defaulting to null.
 */
package io.agora.agoracore.rte2.http.bean

data class AgoraUpdateFlexPropertiesReq(
    val increments: Map<String, Any>? = null,
    val properties: Map<String, Any>? = null,
    val cause: Map<String, Any>? = null
)
