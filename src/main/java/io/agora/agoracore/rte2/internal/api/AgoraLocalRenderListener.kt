/*
 * Reports the first rendered local video frame with its stream id, width and height.
 */
package io.agora.agoracore.rte2.internal.api

interface AgoraLocalRenderListener {
    fun onFirstLocalVideoFrameRendered(streamId: String, width: Int, height: Int)
}
