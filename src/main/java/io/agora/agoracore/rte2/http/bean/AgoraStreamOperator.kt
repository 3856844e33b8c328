/*
 * Generic wrapper for a list of streams of any type T, with an optional cause.
 */
package io.agora.agoracore.rte2.http.bean

data class AgoraStreamOperator<T>(
    var streams: List<T>,
    var cause: Any? = null
)
