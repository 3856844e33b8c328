/*
 * Carries optional audio and video source states to sync, both null unless set. As a plain class
 * it keeps identity equality, so toString is written out by hand.
 */
package io.agora.agoracore.rte2.http.bean

class AgoraStreamDeviceStateSyncReq {
    var audioSourceState: Int? = null
    var videoSourceState: Int? = null

    override fun toString(): String {
        return "AgoraStreamDeviceStateSyncReq(audioSourceState=$audioSourceState, videoSourceState=$videoSourceState)"
    }
}
