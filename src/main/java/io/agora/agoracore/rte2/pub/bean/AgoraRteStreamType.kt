/*
 * Media kinds a stream can carry, each tied to a fixed integer.
 */
package io.agora.agoracore.rte2.pub.bean

enum class AgoraRteStreamType(val value: Int) {
    NONE(0),
    AUDIO(1),
    VIDEO(2),
    BOTH(3);
}
