/*
 * Reports the first rendered remote video frame. It is passed to startRenderRemoteVideoStream.
 */
package io.agora.agoracore.rte2.internal.api

interface AgoraRemoteRenderListener {
    fun onFirstRemoteVideoFrameRendered(streamId: String, width: Int, height: Int)
}
