/*
 * Serializable dual-stream video setting: an on/off switch plus high and low encoder configs, each
 * filled from AgoraRteVideoEncoderConfig factory defaults at construction. The companion builds
 * camera and screen variants; the screen variant puts the same full-high config on both streams
 * and turns dual-stream mode off.
 */
package io.agora.agoracore.rte2.pub.bean

import java.io.Serializable

/**
 * 双流配置
 */
class AgoraRteDualVideoStreamConfig : Serializable {
    /**
     * 是否开启双流模式
     */
    var enableDualStreamMode = true

    /**
     * 高流
     */
    var highVideoEncoderConfig = AgoraRteVideoEncoderConfig.createDefaultHighCameraConfig()

    /**
     * 低流
     */
    var lowVideoEncoderConfig = AgoraRteVideoEncoderConfig.createDefaultLowCameraConfig()

    override fun toString(): String {
        return "AgoraRteDualVideoStreamConfig(enableDualStreamMode=$enableDualStreamMode, highVideoEncoderConfig=$highVideoEncoderConfig, lowVideoEncoderConfig=$lowVideoEncoderConfig)"
    }


    companion object {
        /**
         * Returns a plain new instance, so camera defaults come straight from the property
         * initializers.
         */
        fun createDefaultCameraConfig(): AgoraRteDualVideoStreamConfig {
            return AgoraRteDualVideoStreamConfig()
        }

        fun createDefaultScreenConfig(): AgoraRteDualVideoStreamConfig {
            val config = AgoraRteDualVideoStreamConfig()
            config.highVideoEncoderConfig =
                AgoraRteVideoEncoderConfig.createDefaultFullHighCameraConfig()
            config.lowVideoEncoderConfig =
                AgoraRteVideoEncoderConfig.createDefaultFullHighCameraConfig()
            config.enableDualStreamMode = false
            return config
        }
    }
}
