/*
 * Extends the RTC engine event handler with abstract hooks for a remote user's first video frame,
 * registering and clearing snapshot listeners, and pausing and resuming.
 */
package io.agora.agoracore.rte2.observer

import io.agora.agoracore.rte2.internal.bean.AgoraRtcSnapshotInfo
import io.agora.agoracore.rte2.pub.bean.AgoraVideoFrame
import io.agora.core.common.obs.AgoraCallback
import io.agora.rtc2.IRtcEngineEventHandler

abstract class IAgoraRtcChannelEventHandler : IRtcEngineEventHandler(){
    abstract fun getFirstRemoteVideoFrame(uid: String): AgoraVideoFrame?
    abstract fun addSnapshotListener(path: String, callback: AgoraCallback<AgoraRtcSnapshotInfo>)
    abstract fun cleanupSnapshotListener()
    abstract fun resume()
    abstract fun pause()
}
