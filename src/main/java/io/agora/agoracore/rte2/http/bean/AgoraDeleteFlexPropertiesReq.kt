/*
 * Request body that lists the property keys to delete, with an optional cause map.
 */
package io.agora.agoracore.rte2.http.bean

data class AgoraDeleteFlexPropertiesReq(
    val properties: List<String>,
    val cause:Map<String,Any>?
)
