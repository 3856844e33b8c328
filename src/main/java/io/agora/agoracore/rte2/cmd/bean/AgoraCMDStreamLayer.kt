/*
 * Holds a stream's layer value and the layers to add or remove, each nullable.
 */
package io.agora.agoracore.rte2.cmd.bean

data class AgoraCMDStreamLayer(
    val streamUuid : String,
    val streamLayer : Int?,
    val addStreamLayer : Int?,
    val removeStreamLayer : Int?
)
