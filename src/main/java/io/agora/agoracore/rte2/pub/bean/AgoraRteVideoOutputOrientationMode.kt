/*
 * Defines three video output orientation choices, each with an integer code, and translates either
 * a code into a constant or a constant into the RTC encoder's orientation mode.
 */
package io.agora.agoracore.rte2.pub.bean

import io.agora.rtc2.video.VideoEncoderConfiguration

/**
 * Video OutputOrientationMode
 */
enum class AgoraRteVideoOutputOrientationMode(val value: Int) {
    /**
     * 0: (Default) 自适应方向
     */
    ADAPTATIVE(0),

    /**
     *1：固定输出为横屏。
     */
    FIXEDLANDSCAPE(1),

    /**
     *2: 固定输出为竖屏。
     */
    FIXEDPORTRAIT(2);

    /**
     * Chooses the encoder mode by comparing this constant's code with each constant's code, so
     * FIXEDPORTRAIT (2) yields ORIENTATION_MODE_FIXED_PORTRAIT.
     */
    val orientationMode: VideoEncoderConfiguration.ORIENTATION_MODE
        get() = when (value) {
            ADAPTATIVE.value -> {
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE
            }
            FIXEDLANDSCAPE.value -> {
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_LANDSCAPE
            }
            FIXEDPORTRAIT.value -> {
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT
            }
            else -> {
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE
            }
        }

    companion object {

        /**
         * Scans the constants in declaration order; a code such as 5 matches none and returns
         * null.
         */
        fun getVideoOutputOrientationMode(value: Int): AgoraRteVideoOutputOrientationMode? {
            return values().firstOrNull { it.value == value }
        }
    }
}
