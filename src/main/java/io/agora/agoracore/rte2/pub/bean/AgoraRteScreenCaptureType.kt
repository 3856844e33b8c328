/*
 * What a screen track captures.
 */
package io.agora.agoracore.rte2.pub.bean

enum class AgoraRteScreenCaptureType {
    SCREEN
}
