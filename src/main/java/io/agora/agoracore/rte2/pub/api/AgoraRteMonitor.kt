package io.agora.agoracore.rte2.pub.api

import io.agora.agoracore.rte2.internal.bean.AgoraRteUploadEvent
import io.agora.agoracore.rte2.observer.AgoraRteMonitorObserver
import io.agora.core.common.obs.AbsAgoraObserver
import io.agora.core.common.obs.AgoraCallback

/**
 * Both upload methods default their callback to null, so callers may omit it. queryDeviceScore
 * returns its score directly.
 */
abstract class AgoraRteMonitor : AbsAgoraObserver<AgoraRteMonitorObserver>() {

    /**
     * upload log for debugging
     */
    abstract fun uploadLog(tag: Any, callback: AgoraCallback<String>? = null)

    /**
     * upload tracking event
     *
     * @param event event to upload
     * @param callback result callback
     */
    abstract fun uploadEvent(event: AgoraRteUploadEvent, callback: AgoraCallback<Unit>? = null)

    /**
     * query device score
     */
    abstract fun queryDeviceScore(): Int
}
