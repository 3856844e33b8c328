/*
 * How a video fills its view; value goes to the engine's VideoCanvas renderMode.
 */
package io.agora.agoracore.rte2.pub.bean

enum class AgoraVideoRenderMode(val value: Int) {
    HIDDEN(1)
}
