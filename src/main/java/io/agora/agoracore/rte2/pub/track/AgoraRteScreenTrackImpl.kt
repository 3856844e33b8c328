/*
 * The screen sharing video track, on top of an RTC client's source manager. Building the track
 * registers an observer with the source manager, which relays screen capture state changes to the
 * track's own observers until release removes it. start and stop start and stop screen capture of
 * the screen source through the source manager and turn the returned code into a nullable
 * AgoraRteError under the Rte_Screen module.
 */
package io.agora.agoracore.rte2.pub.track

import android.content.Context
import android.os.Build
import io.agora.agoracore.rte2.code.ErrorCodeModule
import io.agora.agoracore.rte2.code.ErrorCodeService
import io.agora.agoracore.rte2.internal.api.AbsAgoraRtcClient
import io.agora.agoracore.rte2.internal.bean.AgoraRtcScreenCaptureParams
import io.agora.agoracore.rte2.internal.client.AgoraRtcSourceManagerObserver
import io.agora.agoracore.rte2.pub.bean.AgoraRteMediaSourceState
import io.agora.agoracore.rte2.pub.bean.AgoraRteScreenCaptureType
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoSourceType
import io.agora.agoracore.rte2.pub.track.api.AgoraRteScreenTrack
import io.agora.agoracore.rte2.utils.AgoraRteResult
import io.agora.agoracore.rte2.utils.LogX
import io.agora.core.common.error.AgoraRteError
import io.agora.core.common.obs.FcrCallback

/**
 * The source id is the source manager's screen device id, so every screen track of one client
 * addresses the same screen source.
 */
class AgoraRteScreenTrackImpl internal constructor(
    private val rtcClient: AbsAgoraRtcClient
) : AgoraRteScreenTrack() {
    private val TAG = "AgoraRteScreenTrack"

    /**
     * The capture type of the last start, used to read the capture state back.
     */
    private var captureType = AgoraRteScreenCaptureType.SCREEN

    /**
     * Relays every screen capture state change under this track's source id; the other source
     * callbacks keep their empty defaults.
     */
    private val observer = object : AgoraRtcSourceManagerObserver {
        override fun onScreenCaptureStateUpdated(
            sourceId: String,
            type: AgoraRteScreenCaptureType,
            state: AgoraRteMediaSourceState
        ) {
            forEachObserver { it.onScreenCaptureStateUpdated(this@AgoraRteScreenTrackImpl.sourceId, state) }
        }
    }

    init {
        rtcClient.sourceManager.addObserver(observer)
    }

    override val sourceId: String
        get() = rtcClient.sourceManager.getScreenInfo().deviceId

    override val state: AgoraRteMediaSourceState
        get() = rtcClient.sourceManager.getScreenCaptureState(sourceId, captureType)

    override val videoSourceType: AgoraRteVideoSourceType
        get() = AgoraRteVideoSourceType.SCREEN

    override fun start(type: AgoraRteScreenCaptureType, params: AgoraRtcScreenCaptureParams): AgoraRteError? {
        LogX.iAPICallParameters(TAG, "type:$type params:$params")
        captureType = type
        val code = rtcClient.sourceManager.startScreenCapture(sourceId, params)
        return AgoraRteResult.handleResult(ErrorCodeService.RTC_SDK, ErrorCodeModule.Rte_Screen, code)
    }

    /**
     * Uses the params of the last start of this source, or the engine's default screen params.
     */
    override fun start(type: AgoraRteScreenCaptureType): AgoraRteError? {
        LogX.iAPICallParameters(TAG, "type:$type")
        captureType = type
        val code = rtcClient.sourceManager.startScreenCapture(sourceId)
        return AgoraRteResult.handleResult(ErrorCodeService.RTC_SDK, ErrorCodeModule.Rte_Screen, code)
    }

    override fun stop(): AgoraRteError? {
        LogX.iAPICallParameters(TAG, "sourceId:$sourceId")
        val code = rtcClient.sourceManager.stopScreenCapture(sourceId)
        return AgoraRteResult.handleResult(ErrorCodeService.RTC_SDK, ErrorCodeModule.Rte_Screen, code)
    }

    /**
     * Screen capture needs the system's media projection service (Android 5.0 and later).
     */
    override fun isCapabilitySupported(context: Context): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
            context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) != null
    }

    override fun release(callback: FcrCallback<Any>?) {
        super.release(callback)
        LogX.iAPICallParameters(TAG, "callback:$callback")
        rtcClient.sourceManager.removeObserver(observer)
    }
}
