/*
 * Response carrying only the timestamp value named subTs.
 */
package io.agora.agoracore.rte2.http.bean

data class AgoraStreamLayersRes(
    val subTs: Long
)
