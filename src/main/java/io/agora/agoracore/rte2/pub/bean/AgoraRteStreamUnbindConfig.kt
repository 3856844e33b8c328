/*
 * Names a bound stream and which of its sources to unbind; a null flag unbinds that source.
 */
package io.agora.agoracore.rte2.pub.bean

data class AgoraRteStreamUnbindConfig(
    val streamId: String,
    val video: Boolean? = null,
    val audio: Boolean? = null,
)
