/*
 * The part of the camera video track that the library reads but the public track contract does
 * not declare: whether the last preview was started mirrored.
 */
package io.agora.agoracore.rte2.pub.track.api

interface AbsCameraVideoTrackPrivate {
    /**
     * The isMirror value of the last startPreview, false before any preview.
     */
    fun getMirrorState(): Boolean
}
