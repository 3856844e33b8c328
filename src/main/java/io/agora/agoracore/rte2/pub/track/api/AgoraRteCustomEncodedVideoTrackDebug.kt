/*
 * Call form of the process-wide isDebugSendCustomEncodedVideoTrack flag, which the custom encoded
 * video track reads before logging each frame it sends.
 */
package io.agora.agoracore.rte2.pub.track.api

/**
 * Returns the current value of the top-level isDebugSendCustomEncodedVideoTrack flag.
 */
fun isDebugSendCustomEncodedVideoTrack(): Boolean = isDebugSendCustomEncodedVideoTrack
