/*
 * Maps the three device kinds to integer codes starting at 1.
 */
package io.agora.agoracore.rte2.pub.bean

enum class AgoraRteDeviceType(val value: Int) {
    CAMERA(1),
    MIC(2),
    SPEAKER(3),
}
