/*
 * Maps the only supported sample width to the engine's constant.
 */
package io.agora.agoracore.rte2.pub.bean

import io.agora.rtc2.Constants

enum class AgoraRteAudioBytesPerSample(val value: Constants.BytesPerSample) {
    TWO_BYTES_PER_SAMPLE(Constants.BytesPerSample.TWO_BYTES_PER_SAMPLE)
}
