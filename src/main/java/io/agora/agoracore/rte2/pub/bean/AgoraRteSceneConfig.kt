/*
 * Carries only the scene id and is open for subclassing.
 */
package io.agora.agoracore.rte2.pub.bean

open class AgoraRteSceneConfig(
    val sceneId: String             // 频道号
)
