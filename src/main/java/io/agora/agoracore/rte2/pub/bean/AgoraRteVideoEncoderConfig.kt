/*
 * Holds video encoder settings: size, frame rate, bit rate, orientation, degradation preference
 * and mirroring. A new instance starts from the AgoraRteStreamParameters.HeightStream size, frame
 * rate and bit rate, with adaptive orientation, balanced degradation and no mirroring. The
 * companion factories create an instance and then overwrite only size, frame rate and bit rate
 * from one of three parameter sets. Because it implements Serializable, the AgoraSize and enum
 * values it stores must also be serializable for Java serialization to succeed.
 */
package io.agora.agoracore.rte2.pub.bean

import java.io.Serializable

class AgoraRteVideoEncoderConfig : Serializable {

    /**
     * Each instance gets its own AgoraSize built from the HeightStream width and height, and the
     * low and full-high factories replace it.
     */
    var dimensions: AgoraSize = AgoraSize(
        AgoraRteStreamParameters.HeightStream.width,
        AgoraRteStreamParameters.HeightStream.height
    )
    var frameRate: Int = AgoraRteStreamParameters.HeightStream.frameRate
    var orientationMode: AgoraRteVideoOutputOrientationMode = AgoraRteVideoOutputOrientationMode.ADAPTATIVE
    var degradationPreference: AgoraRteDegradationPreference = AgoraRteDegradationPreference.BALANCED
    var bitRate: Int = AgoraRteStreamParameters.HeightStream.bitRate
    var isMirror: Boolean = false

    companion object {
        /**
         * Sets the same HeightStream size, frame rate and bit rate that the field initializers
         * already use, and leaves the other fields at their defaults.
         */
        fun createDefaultHighCameraConfig(): AgoraRteVideoEncoderConfig {
            val config = AgoraRteVideoEncoderConfig()
            config.dimensions = AgoraSize(
                AgoraRteStreamParameters.HeightStream.width,
                AgoraRteStreamParameters.HeightStream.height
            )
            config.frameRate = AgoraRteStreamParameters.HeightStream.frameRate
            config.bitRate = AgoraRteStreamParameters.HeightStream.bitRate
            return config
        }

        /**
         * Follows the same pattern with LowStream values, so orientation, degradation and
         * mirroring stay at the constructor defaults.
         */
        fun createDefaultLowCameraConfig(): AgoraRteVideoEncoderConfig {
            val config = AgoraRteVideoEncoderConfig()
            config.dimensions = AgoraSize(
                AgoraRteStreamParameters.LowStream.width,
                AgoraRteStreamParameters.LowStream.height
            )
            config.frameRate = AgoraRteStreamParameters.LowStream.frameRate
            config.bitRate = AgoraRteStreamParameters.LowStream.bitRate
            return config
        }

        /**
         * Takes its size, frame rate and bit rate from ScreenShareHeightStream rather than from
         * HeightStream.
         */
        fun createDefaultFullHighCameraConfig(): AgoraRteVideoEncoderConfig {
            val config = AgoraRteVideoEncoderConfig()
            config.dimensions = AgoraSize(
                AgoraRteStreamParameters.ScreenShareHeightStream.width,
                AgoraRteStreamParameters.ScreenShareHeightStream.height
            )
            config.frameRate = AgoraRteStreamParameters.ScreenShareHeightStream.frameRate
            config.bitRate = AgoraRteStreamParameters.ScreenShareHeightStream.bitRate
            return config
        }
    }

    /**
     * Prints all six settings, with bitRate first rather than in declaration order.
     */
    override fun toString(): String {
        return "AgoraRteVideoEncoderConfig(bitRate=$bitRate, dimensions=$dimensions," +
                " frameRate=$frameRate, orientationMode=$orientationMode," +
                " degradationPreference=$degradationPreference," +
                " isMirror=$isMirror)"
    }
}
