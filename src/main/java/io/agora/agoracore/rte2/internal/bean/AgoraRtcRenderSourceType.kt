/*
 * Separates three local sources, the camera, a shared screen and a shared window, from a stream
 * received remotely.
 */
package io.agora.agoracore.rte2.internal.bean

/**
 * 视频源模式
 */

enum class AgoraRtcRenderSourceType {
    lcoalCamera,                    // 本地相机
    localScreen,                    // 本地共享屏幕
    localWindow,                    // 本地共享窗口
    remoteStream                    // 远端流
}
