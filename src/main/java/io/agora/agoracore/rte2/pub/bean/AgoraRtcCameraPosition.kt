/*
 * Front or back camera, each tied to an integer code in value.
 */
package io.agora.agoracore.rte2.pub.bean

enum class AgoraRtcCameraPosition(val value: Int) {
    FRONT(1),
    BACK(2)
}
