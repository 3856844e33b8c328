/*
 * Mutable beauty settings with preset defaults: one integer contrast level and four float levels.
 */
package io.agora.agoracore.rte2.pub.bean

class AgoraRteBeautyOptions {
    var lighteningContrastLevel: Int = 1
    var lighteningLevel: Float = 0.6f
    var smoothnessLevel: Float = 0.5f
    var rednessLevel: Float = 0.1f
    var sharpnessLevel: Float = 0.3f
}
