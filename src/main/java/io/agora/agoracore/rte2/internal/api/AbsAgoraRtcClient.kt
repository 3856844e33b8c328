/*
 * Provides the base for the RTC client. It holds the Android context, a scene id, a source
 * manager, a capture enhancement, a test-camera callback and a list of raw audio data observers.
 * Subclasses supply engine access through getRtcEngine.
 */
package io.agora.agoracore.rte2.internal.api

import android.content.Context
import io.agora.agoracore.rte2.internal.client.AgoraRtcCaptureEnhancement
import io.agora.agoracore.rte2.internal.client.AgoraRtcSourceManager
import io.agora.agoracore.rte2.observer.AgoraRtcClientObserver
import io.agora.agoracore.rte2.observer.AgoraRteMediaRawDataObserver
import io.agora.core.common.obs.AbsAgoraObserver
import io.agora.rtc2.RtcEngineEx
import java.util.concurrent.CopyOnWriteArrayList

abstract class AbsAgoraRtcClient(context: Context) : AbsAgoraObserver<AgoraRtcClientObserver>(),
    IAgoraRtcClient {

    abstract fun getRtcEngine(): RtcEngineEx?

    fun addAudioRawDataObserver(observer: AgoraRteMediaRawDataObserver) {
        // CopyOnWriteArrayList accepts duplicates, so adding the same observer twice stores it
        // twice.
        recordList.add(observer)
    }

    fun removeAudioRawDataObserver(observer: AgoraRteMediaRawDataObserver) {
        // Removes only the first matching occurrence, so an observer added twice stays registered
        // once.
        recordList.remove(observer)
    }

    open var sceneId :String = ""
    var context: Context = context
    /**
     * Both lateinit fields throw UninitializedPropertyAccessException if read before they are
     * assigned.
     */
    lateinit var sourceManager: AgoraRtcSourceManager
    lateinit var captureEnhancement: AgoraRtcCaptureEnhancement
    /**
     * Defaults to a no-op, so invoking it before assignment does nothing.
     */
    var onTestCameraListener: (token: String, register: Boolean) -> Unit =
        { _: String, _: Boolean -> }
    /**
     * Iterators over a CopyOnWriteArrayList work on a snapshot, so adds and removes during a pass
     * don't throw ConcurrentModificationException.
     */
    protected var recordList = CopyOnWriteArrayList<AgoraRteMediaRawDataObserver>()
}
