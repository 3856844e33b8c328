/*
 * Forwards callbacks from the RTC engine to the app's listeners, moving each delivery onto the
 * main thread through CoroutinesHelper.runMainThread. Client-wide events such as audio routing and
 * audio mixing go to the observers in list. Microphone volume and camera or microphone state go to
 * sourceManager's observers. Screen-share state goes to the optional lambda, and the first camera
 * frame goes to a one-shot listener taken from renderListenerMap. sourceManager starts as null and
 * must be assigned after construction, or the events meant for it are dropped without notice.
 * Several overrides only call super or log.
 */
package io.agora.agoracore.rte2.observer.impl

import io.agora.agoracore.rte2.internal.api.AgoraLocalRenderListener
import io.agora.agoracore.rte2.internal.client.AgoraRtcSourceManager
import io.agora.agoracore.rte2.internal.localStreamId
import io.agora.agoracore.rte2.observer.AgoraRtcClientObserver
import io.agora.agoracore.rte2.pub.bean.AgoraAudioOutputRouting
import io.agora.agoracore.rte2.utils.LogX
import io.agora.core.common.obs.AbsAgoraObserver
import io.agora.core.common.utils.CoroutinesHelper
import io.agora.rtc2.Constants
import io.agora.rtc2.IRtcEngineEventHandler
import java.util.concurrent.ConcurrentHashMap

class AgoraRtcEngineEventHandler(
    var list: AbsAgoraObserver<AgoraRtcClientObserver>,
    var renderListenerMap: ConcurrentHashMap<String, AgoraLocalRenderListener>,
    var onScreenVideoStateChanged: ((Int, Int) -> Unit)?
) : IRtcEngineEventHandler() {
    private val TAG = "AgoraRtcClient"

    /**
     * Each use goes through a null-safe call, so events meant for the source observers are skipped
     * until this is set.
     */
    var sourceManager: AgoraRtcSourceManager? = null

    override fun onRtcStats(stats: RtcStats?) {
        super.onRtcStats(stats)
    }

    override fun onError(err: Int) {
        super.onError(err)
        LogX.w(TAG, "IRtcEngineEventHandler onError err->" + err)
    }

    override fun onAudioRouteChanged(routing: Int) {
        super.onAudioRouteChanged(routing)
        LogX.i(TAG, "onAudioRouteChanged routing->" + routing)
        // The mapping and the delivery both run inside the main-thread block, so observers always
        // receive the value on the main thread.
        CoroutinesHelper.runMainThread {
            // Map the SDK route codes onto headset / earpiece / speaker
            val audioRouting = when (routing) {
                // Any code not listed here falls to SPEAKER. For example, 1 gives EARPIECE and 3
                // gives SPEAKER.
                0, 2, 5, 10 -> AgoraAudioOutputRouting.HEADSET

                1 -> AgoraAudioOutputRouting.EARPIECE
                else -> AgoraAudioOutputRouting.SPEAKER
            }
            list.forEachObserver {
                it.onAudioOutputRoutingUpdated(audioRouting)
            }
        }
    }

    override fun onAudioMixingFinished() {
        super.onAudioMixingFinished()
        CoroutinesHelper.runMainThread {
            list.forEachObserver {
                it.onAudioMixingFinished()
            }
        }
    }

    override fun onAudioMixingStateChanged(state: Int, errorCode: Int) {
        super.onAudioMixingStateChanged(state, errorCode)
        CoroutinesHelper.runMainThread {
            list.forEachObserver {
                it.onAudioMixingStateChanged(state, errorCode)
            }
        }
    }

    override fun onAudioVolumeIndication(
        speakers: Array<AudioVolumeInfo>?,
        totalVolume: Int
    ) {
        super.onAudioVolumeIndication(speakers, totalVolume)
        // Only entries with uid 0 are forwarded. Each matching entry posts its own main-thread
        // task, and totalVolume is passed on without scaling.
        speakers?.forEach { volumeInfo ->
            // uid 0 is the local user
            if (volumeInfo.uid == 0) {
                CoroutinesHelper.runMainThread {
                    sourceManager?.forEachObserver {
                        // Scale the 0-255 volume to 0-100
                        it.onMicrophoneVolumeIndicationUpdated(volumeInfo.volume * 100 / 255, totalVolume)
                    }
                }
            }
        }
    }

    override fun onLocalVideoStats(
        source: Constants.VideoSourceType?,
        stats: LocalVideoStats?
    ) {
        super.onLocalVideoStats(source, stats)

    }

    override fun onLocalVideoStateChanged(
        source: Constants.VideoSourceType?,
        state: Int,
        reason: Int
    ) {
        super.onLocalVideoStateChanged(source, state, reason)
        // A null source, or any source that is neither a camera nor a screen, matches else and is
        // ignored.
        when (source) {
            Constants.VideoSourceType.VIDEO_SOURCE_CAMERA_PRIMARY,
            Constants.VideoSourceType.VIDEO_SOURCE_CAMERA_SECONDARY,
            Constants.VideoSourceType.VIDEO_SOURCE_CAMERA_THIRD,
            Constants.VideoSourceType.VIDEO_SOURCE_CAMERA_FOURTH,
                -> {
                CoroutinesHelper.runMainThread {
                    sourceManager?.forEachObserver {
                        it.onLocalCameraVideoStateUpdated(state, reason)
                    }
                }
            }

            Constants.VideoSourceType.VIDEO_SOURCE_SCREEN_PRIMARY,
            Constants.VideoSourceType.VIDEO_SOURCE_SCREEN_SECONDARY -> {
                // The screen state is not sent to any observer list. It reaches only the
                // constructor lambda, and nothing happens if that lambda is null.
                CoroutinesHelper.runMainThread {
                    onScreenVideoStateChanged?.invoke(state, reason)
                }
            }

            else -> {}
        }

    }

    override fun onPermissionError(permission: Int) {
        super.onPermissionError(permission)
        LogX.i(TAG, "onPermissionError permission=$permission")
    }

    override fun onLocalAudioStateChanged(localAudioState: Int, error: Int) {
        super.onLocalAudioStateChanged(localAudioState, error)
        CoroutinesHelper.runMainThread {
            // The state and error codes are passed on unchanged, with no mapping.
            sourceManager?.forEachObserver {
                it.onLocalMicrophoneAudioStateUpdated(localAudioState, error)
            }
        }
    }

    override fun onSnapshotTaken(
        uid: Int,
        filePath: String?,
        width: Int,
        height: Int,
        errCode: Int
    ) {
        super.onSnapshotTaken(uid, filePath, width, height, errCode)
    }

    override fun onFirstLocalVideoFrame(
        source: Constants.VideoSourceType?,
        width: Int,
        height: Int,
        elapsed: Int
    ) {
        super.onFirstLocalVideoFrame(source, width, height, elapsed)
        LogX.i(TAG, "onFirstLocalVideoFrame width->" + width + " height->" + height)
        // Only camera sources can finish a pending render listener. Frames from other sources are
        // only logged.
        when (source) {
            Constants.VideoSourceType.VIDEO_SOURCE_CAMERA_PRIMARY,
            Constants.VideoSourceType.VIDEO_SOURCE_CAMERA_SECONDARY,
            Constants.VideoSourceType.VIDEO_SOURCE_CAMERA_THIRD,
            Constants.VideoSourceType.VIDEO_SOURCE_CAMERA_FOURTH,
                -> {
                CoroutinesHelper.runMainThread {
                    // The entry is removed before it is invoked, so a listener fires once, for the
                    // first frame after it is registered. Later frames find no entry and do
                    // nothing.
                    renderListenerMap.remove(localStreamId)?.apply {
                        this.onFirstLocalVideoFrameRendered(
                            localStreamId,
                            width,
                            height
                        )
                    }
                }
            }

            else -> {}
        }
    }

    override fun onConnectionStateChanged(state: Int, reason: Int) {
        super.onConnectionStateChanged(state, reason)
        LogX.i(TAG, "rtc onConnectionStateChanged state->" + state + " reason->" + reason)

        // This check only logs. Observers are not told about connection state changes.
        if (state == 5) {
            LogX.w(TAG, "rtc onConnectionStateChanged-> CONNECTION_STATE_FAILED")
        }
    }
}
