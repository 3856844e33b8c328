/*
 * Kind of virtual background; value goes to the engine's VirtualBackgroundSource type.
 */
package io.agora.agoracore.rte2.pub

enum class AgoraRteVirtualBackgroundSourceType(val value: Int) {
    image(2)
}
