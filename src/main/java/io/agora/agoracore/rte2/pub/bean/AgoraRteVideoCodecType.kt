/*
 * Lists the video codec types, each paired with a fixed integer code stored in value.
 */
package io.agora.agoracore.rte2.pub.bean

enum class AgoraRteVideoCodecType(val value: Int) {
    VP8(1),
    H264(2),
    H265(3),
    GENERIC(6),
    GENERIC_H264(7),
    VP9(13),
    GENERIC_JPEG(20);
}
