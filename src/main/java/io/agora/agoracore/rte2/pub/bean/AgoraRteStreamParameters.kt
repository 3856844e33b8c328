/*
 * Default size, frame rate and bit rate of the camera high and low streams and of the screen
 * share stream, read by AgoraRteVideoEncoderConfig's factories.
 */
package io.agora.agoracore.rte2.pub.bean

internal enum class AgoraRteStreamParameters(
    val width: Int,
    val height: Int,
    val frameRate: Int,
    val bitRate: Int
) {
    HeightStream(640, 360, 15, 800),
    LowStream(320, 180, 15, 200),
    ScreenShareHeightStream(1920, 1080, 15, 2000)
}
