/*
 * Carries nullable video and audio state codes, both null unless set.
 */
package io.agora.agoracore.rte2.http.bean

data class AgoraUpdateStreamState(
    var videoState: Int? = null,
    var audioState: Int? = null
)
