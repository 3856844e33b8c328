/*
 * Privileged video source kinds with integer codes: camera 1, screen 2.
 */
package io.agora.agoracore.rte2.pub.bean

enum class AgoraRteStreamPrivilegeVideoSourceType(val value: Int) {
    CAMERA(1),
    SCREEN(2)
}
