/*
 * Subscription record per remote stream; both flags start false, and LOW is the layer until video
 * is subscribed.
 */
package io.agora.agoracore.rte2.internal

import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamLayer

public data class AgoraRtcSubscribedStream (
    var videoStream: Boolean = false,
    var audioStream: Boolean = false,
    var streamLayer: AgoraRteStreamLayer = AgoraRteStreamLayer.LOW
)
