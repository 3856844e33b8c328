/*
 * Request pairing a map from string keys to integer layer values with a timestamp.
 */
package io.agora.agoracore.rte2.http.bean

data class AgoraStreamLayersReq(
    val subStreamLayer: HashMap<String, Int>,
    val subTs: Long
)
