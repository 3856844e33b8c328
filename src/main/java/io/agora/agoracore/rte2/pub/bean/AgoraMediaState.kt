/*
 * On/off switch of a stream's video or audio, as the server's 0/1 state codes give it
 * (AgoraConvert.convertMediaState).
 */
package io.agora.agoracore.rte2.pub.bean

enum class AgoraMediaState(val value: Int) {
    Off(0),
    Open(1)
}
