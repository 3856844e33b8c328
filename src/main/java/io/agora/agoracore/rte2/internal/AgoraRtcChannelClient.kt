/*
 * Wraps one RTC engine connection for a single channel. init stores the engine and connection and
 * builds the publisher and subscriber, which handle local and remote stream calls. join and rejoin
 * attach an event handler whose join result, volume reports and first-frame reports flow back into
 * this class. Remote video is drawn into caller views through a shared canvas pool; for a
 * ViewGroup, a SurfaceView is created inside it and cached per stream once a first frame arrives.
 * A paused flag blocks new publishing until resume, and a countdown turns a lasting disconnect
 * into an ABORTED notice for observers.
 */
package io.agora.agoracore.rte2.internal

import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import io.agora.agoracore.rte2.code.ErrorCodeManager
import io.agora.agoracore.rte2.code.ErrorCodeModule
import io.agora.agoracore.rte2.code.ErrorCodeService
import io.agora.agoracore.rte2.internal.api.AbsAgoraRtcChannelClient
import io.agora.agoracore.rte2.internal.api.AgoraRemoteRenderListener
import io.agora.agoracore.rte2.internal.api.AgoraRtcChannelStreamPublisherObserver
import io.agora.agoracore.rte2.internal.bean.AgoraEncryptionConfig
import io.agora.agoracore.rte2.internal.bean.AgoraRtcChannelType
import io.agora.agoracore.rte2.internal.bean.AgoraRtcConnectionState
import io.agora.agoracore.rte2.internal.bean.AgoraRtcSnapshotInfo
import io.agora.agoracore.rte2.internal.bean.AgoraRteVideoInfo
import io.agora.agoracore.rte2.internal.client.AgoraRtcCanvasHelper
import io.agora.agoracore.rte2.internal.helper.AgoraRteDeviceHelper
import io.agora.agoracore.rte2.internal.utils.AgoraCountDownHelper
import io.agora.agoracore.rte2.internal.utils.AgoraRteEngineUtils
import io.agora.agoracore.rte2.observer.IAgoraRtcChannelEventHandler
import io.agora.agoracore.rte2.observer.impl.AgoraRtcChannelClientSimpleObserver
import io.agora.agoracore.rte2.observer.impl.AgoraRtcChannelEventHandler
import io.agora.agoracore.rte2.pub.bean.AgoraMediaState
import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioSourceType
import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioType
import io.agora.agoracore.rte2.pub.bean.AgoraRteDualVideoStreamConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteMediaSourceState
import io.agora.agoracore.rte2.pub.bean.AgoraRteRoomConnectorType
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamLatencyLevel
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamLayer
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoCodecType
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoEncoderConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoSourceType
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoStreamType
import io.agora.agoracore.rte2.pub.bean.AgoraVideoRenderMode
import io.agora.agoracore.rte2.pub.track.bean.AgoraRteMirrorMode
import io.agora.agoracore.rte2.utils.AgoraRteConstants
import io.agora.agoracore.rte2.utils.AgoraRteDelayedTask
import io.agora.agoracore.rte2.utils.AgoraRteResult
import io.agora.agoracore.rte2.utils.AgoraRteUtils
import io.agora.agoracore.rte2.utils.LogX
import io.agora.core.common.error.AgoraRteError
import io.agora.core.common.obs.AgoraCallback
import io.agora.core.common.obs.FcrCallback
import io.agora.rtc2.ChannelMediaOptions
import io.agora.rtc2.Constants
import io.agora.rtc2.Constants.SimulcastStreamMode
import io.agora.rtc2.Constants.VideoSourceType.VIDEO_SOURCE_SCREEN_PRIMARY
import io.agora.rtc2.Constants.VideoSourceType.VIDEO_SOURCE_SCREEN_SECONDARY
import io.agora.rtc2.IRtcEngineEventHandler
import io.agora.rtc2.IRtcEngineEventHandler.AudioVolumeInfo
import io.agora.rtc2.RtcConnection
import io.agora.rtc2.RtcEngineEx
import io.agora.rtc2.SimulcastStreamConfig
import io.agora.rtc2.video.VideoCanvas
import io.agora.rtc2.video.VideoEncoderConfiguration
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlin.math.abs

/**
 * Implements the channel-client contract and also acts as the remote render listener, passing each
 * first-frame notice on to the per-stream listener given to startRenderRemoteVideoStream. The
 * volume callback is optional and receives only the local user's level. The remaining constructor
 * arguments go to the publisher built in init, to rendering, or get told when the channel is
 * released.
 */
class AgoraRtcChannelClient(
    private val onLocalAudioVolumeIndication: ((volume: Int, totalVolume: Int) -> Unit)? = null,
    private val canvasHelper: AgoraRtcCanvasHelper,
    private val defaultCameraStreamConfig: AgoraRteDualVideoStreamConfig,
    private val defaultScreenStreamConfig: AgoraRteDualVideoStreamConfig,
    private val publisherObserver: AgoraRtcChannelStreamPublisherObserver
) : AbsAgoraRtcChannelClient(), AgoraRemoteRenderListener {
    /**
     * These are set only by init. Any method that reads them before init throws
     * UninitializedPropertyAccessException, except getStreamPublisher, which checks first.
     */
    private lateinit var rtcEngineEx: RtcEngineEx
    private lateinit var rtcConnection: RtcConnection
    private lateinit var streamPublisher: AgoraRtcChannelStreamPublisher
    private lateinit var streamSubscriber: AgoraRtcChannelStreamSubscriber
    lateinit var latencyLevel: AgoraRteStreamLatencyLevel
    lateinit var rtcChannelId: String
    /**
     * innerJoin stores these so that rejoin can join again with the same stream id and token.
     */
    private var streamId = ""
    private var token = ""

    /**
     * Holds each stream's listener until its first remote frame. onFirstRemoteVideoFrameRendered
     * removes the listener as it calls it, so each registration fires at most once.
     */
    private var renderListenerMap = ConcurrentHashMap<String, AgoraRemoteRenderListener>()

    /**
     * Holds views created for streams that have already rendered a first frame. getTextureForCache
     * reuses these entries, and clearRenderData removes their views.
     */
    private val renderMap = ConcurrentHashMap<String, AgoraRteVideoInfo>()
    /**
     * Holds views placed by addSurfaceView that no first frame has confirmed yet.
     * onFirstRemoteVideoFrameRendered copies an entry from here into renderMap.
     */
    private val renderTempMap = ConcurrentHashMap<String, AgoraRteVideoInfo>()

    /**
     * Filled with the main connection, keyed by the stream id, when a join succeeds.
     */
    private val streams = ConcurrentHashMap<String, RtcConnection>()
    internal val TAG = "AgoraRtcChannelClient"
    /**
     * True from a successful join until leave. A connection-state change starts or stops the
     * disconnect countdown only while this is true.
     */
    private var isJoined = false

    private var rtcEngineEventHandler: IAgoraRtcChannelEventHandler? = null
    /**
     * Starts as DISCONNECTED. It becomes CONNECTED on join success and DISCONNECTED again in
     * leave; otherwise it takes whatever state observers are told, including the ABORTED sent when
     * the countdown ends.
     */
    private var mConnectionState: AgoraRtcConnectionState = AgoraRtcConnectionState.DISCONNECTED
    private val agoraCountDownHelper: AgoraCountDownHelper = AgoraCountDownHelper()
    /**
     * init registers this observer so that the state reported by getConnectionState follows every
     * connection-state notice sent to observers.
     */
    private val observer = object : AgoraRtcChannelClientSimpleObserver() {
        override fun onRemoteStreamJoined(streamId: String, channelId: String) {
        }

        override fun onConnectionStateUpdated(
            channelId: String,
            state: AgoraRtcConnectionState
        ) {
            super.onConnectionStateUpdated(channelId, state)
            mConnectionState = state
        }
    }
    /**
     * Added to the engine as a general handler, not a per-connection one. It forwards screen-share
     * capture state to the publisher and drives both the reconnect pause and the disconnect
     * countdown.
     */
    private val screenCaptureStateObserver = object : IRtcEngineEventHandler() {
        override fun onLocalVideoStateChanged(
            source: Constants.VideoSourceType?,
            state: Int,
            reason: Int
        ) {
            super.onLocalVideoStateChanged(source, state, reason)
            // Camera and other video sources are ignored here; only the two screen sources reach
            // the publisher.
            if (source == VIDEO_SOURCE_SCREEN_PRIMARY || source == VIDEO_SOURCE_SCREEN_SECONDARY) {
                LogX.i(TAG, "ChannelClient screenCapture state:$state reason：$reason")
                this@AgoraRtcChannelClient.streamPublisher.onScreenCaptureStateChanged(
                    AgoraRtcScreenCaptureData(
                        state, reason
                    )
                )
            }
        }

        override fun onConnectionStateChanged(state: Int, reason: Int) {
            val connectState = AgoraRtcConnectionState.from(state)
            // Reconnecting pauses publishing and subscribing. Nothing on this path resumes them,
            // so they stay paused until resume() or a successful rejoin.
            if (connectState == AgoraRtcConnectionState.RECONNECTING) {
                this@AgoraRtcChannelClient.pause()
            }
            // The observers include this class's own observer, so mConnectionState is updated on
            // this same path before the countdown check runs.
            forEachObserver {
                it.onConnectionStateUpdated(rtcChannelId, connectState)
            }
            if (isJoined) {
                monitorRtcConnectionStateChanged(connectState)
            }
        }

        // CONNECTED and ABORTED cancel a pending countdown, DISCONNECTED starts one, and every
        // other state leaves a running countdown alone. Example: DISCONNECTED followed by
        // RECONNECTING keeps the timer going; only CONNECTED before it ends prevents the ABORTED
        // notice.
        private fun monitorRtcConnectionStateChanged(
            state: AgoraRtcConnectionState
        ) {
            when (state) {
                AgoraRtcConnectionState.CONNECTED, AgoraRtcConnectionState.ABORTED -> {
                    LogX.i(TAG, "stopCountDown $rtcChannelId state:$state")
                    agoraCountDownHelper.stopCountDown()
                }
                AgoraRtcConnectionState.DISCONNECTED -> {
                    LogX.i(TAG, "startCountDown $rtcChannelId")
                    // Treat a connection that stays disconnected until the countdown ends as aborted
                    agoraCountDownHelper.startCountDown(AgoraRteConstants.RTE_DISCONNECTED_TIMEOUT) {
                        LogX.i(TAG, "countDown finished $rtcChannelId")
                        forEachObserver {
                            it.onConnectionStateUpdated(rtcChannelId, AgoraRtcConnectionState.ABORTED)
                        }
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * isPaused makes pause and resume idempotent and blocks publish calls. rejoin sets
     * needRestartRender so that the next internal_resume restarts remote rendering on every
     * canvas.
     */
    private var isPaused = false
    private var needRestartRender = false

    /**
     * Must run before any other method. The publisher and subscriber share the same engine and
     * main connection. The publisher also receives the numeric value of the latency level and the
     * default camera and screen dual-stream configs.
     */
    override fun init(
        rtcEngineEx: RtcEngineEx,
        rtcConnection: RtcConnection,
        latencyLevel: AgoraRteStreamLatencyLevel,
        channelId: String,
        channelType: AgoraRtcChannelType
    ) {
        this.rtcEngineEx = rtcEngineEx
        this.rtcConnection = rtcConnection
        this.latencyLevel = latencyLevel
        this.rtcChannelId = channelId
        this.streamPublisher = AgoraRtcChannelStreamPublisher(
            rtcEngineEx = rtcEngineEx,
            mainConnection = rtcConnection,
            latencyLevel = latencyLevel.value,
            channelId = channelId,
            defaultCameraStreamConfig = defaultCameraStreamConfig,
            defaultScreenStreamConfig = defaultScreenStreamConfig,
            channelType = channelType,
            publisherObserver = publisherObserver
        )
        this.streamSubscriber = AgoraRtcChannelStreamSubscriber(rtcEngineEx, rtcConnection)

        addObserver(observer)
        LogX.i(TAG, "addHandler:$screenCaptureStateObserver")
        rtcEngineEx.addHandler(screenCaptureStateObserver)
    }

    override fun getConnectionState(): AgoraRtcConnectionState {
        return mConnectionState
    }

    /**
     * Low-stream settings go to the engine's simulcast config and high-stream settings to this
     * connection's encoder configuration. The low config is sent even when dual stream is
     * disabled.
     */
    override fun setDualStreamMode(streamConfig: AgoraRteDualVideoStreamConfig) {
        val mode = if (streamConfig.enableDualStreamMode) {
            SimulcastStreamMode.ENABLE_SIMULCAST_STREAM
        } else {
            SimulcastStreamMode.DISABLE_SIMULCAST_STREAM
        }
        val config = SimulcastStreamConfig()
        config.dimensions.width = streamConfig.lowVideoEncoderConfig.dimensions.width
        config.dimensions.height = streamConfig.lowVideoEncoderConfig.dimensions.height
        config.bitrate = streamConfig.lowVideoEncoderConfig.bitRate
        config.framerate = streamConfig.lowVideoEncoderConfig.frameRate
        rtcEngineEx.setDualStreamModeEx(mode, config, rtcConnection)
        val videoDimensions = VideoEncoderConfiguration.VideoDimensions(
            streamConfig.highVideoEncoderConfig.dimensions.width,
            streamConfig.highVideoEncoderConfig.dimensions.height
        )
        val videoEncoderConfiguration = VideoEncoderConfiguration()
        videoEncoderConfiguration.dimensions = videoDimensions
        videoEncoderConfiguration.frameRate = streamConfig.highVideoEncoderConfig.frameRate
        videoEncoderConfiguration.bitrate = streamConfig.highVideoEncoderConfig.bitRate
        // isMirror true selects the ENABLED mirror mode; false selects DISABLED.
        videoEncoderConfiguration.mirrorMode =
            if (streamConfig.highVideoEncoderConfig.isMirror) AgoraRteMirrorMode.ENABLED.mirrorMode else AgoraRteMirrorMode.DISABLED.mirrorMode
        rtcEngineEx.setVideoEncoderConfigurationEx(videoEncoderConfiguration, rtcConnection)
    }

    override fun getChannelId(): String {
        return rtcChannelId
    }

    /**
     * Returns null until init has created the publisher.
     */
    override fun getStreamPublisher(): AgoraRtcChannelStreamPublisher? {
        if (this::streamPublisher.isInitialized) {
            return streamPublisher
        } else {
            return null
        }
    }

    /**
     * Runs from the join handler's success path. It marks the client as joined and turns on volume
     * indication using the interval and smoothing from AgoraRteResult, with voice-activity
     * reporting off. It then unmutes local video and audio on this connection.
     */
    private fun onJoinChannelSuccess(channelId: String) {
        isJoined = true
        mConnectionState = AgoraRtcConnectionState.CONNECTED
        LogX.iAPICallMessage(TAG, "channelId:$channelId latencyLevel:$latencyLevel")
        rtcEngineEx.enableAudioVolumeIndicationEx(
            AgoraRteResult.volumeIndication,
            AgoraRteResult.volumeSmooth,
            false,
            rtcConnection
        )
        rtcEngineEx.muteLocalVideoStreamEx(false, rtcConnection)
        rtcEngineEx.muteLocalAudioStreamEx(false, rtcConnection)
    }

    /**
     * Scales each speaker's volume from the engine's 0 to 255 range to 0 to 100 with integer
     * division; for example, 255 gives 100 and 128 gives 50. Uid 0 is the local user and goes to
     * the constructor callback. Other uids go to observers as string stream ids together with this
     * channel id. A null array is ignored.
     */
    internal fun onAudioVolumeIndication(
        speakers: Array<out AudioVolumeInfo>?,
        totalVolume: Int
    ) {
        speakers?.forEach {
            val volume = it.volume * 100 / 255
            if (it.uid == 0) {
                onLocalAudioVolumeIndication?.invoke(volume, totalVolume)
            } else {
                forEachObserver { observer ->
                    observer.onRemoteAudioVolumeUpdated(it.uid.toString(), volume, rtcChannelId)
                }
            }
        }
    }

    /**
     * Wraps innerJoin in a timeout. Whichever of innerJoin's success or failure arrives first
     * cancels the delayed task. If the task runs first, it leaves the channel and reports a
     * timeout error to the caller.
     */
    override fun join(streamId: String, token: String, callback: AgoraCallback<Unit>) {
        LogX.iAPICallMessage(TAG, "streamId:$streamId")
        // leave removes the screen-capture handler, so a join after it (rejoin, or a join that
        // timed out) adds it again; the engine keeps a handler once.
        rtcEngineEx.addHandler(screenCaptureStateObserver)
        val timeoutTask = AgoraRteDelayedTask(15000)
        timeoutTask.execute(object : AgoraRteDelayedTask.AgoraRteDelayedListener {
            override fun onExecuted() {
                val code = ErrorCodeManager.getCode(
                    ErrorCodeService.RTC_SDK,
                    ErrorCodeModule.Rte_RTC,
                    10
                )
                LogX.i(TAG, "join rtc channel timeout . call leave channel")
                // leave(null) also stops the countdown and removes the screen-capture handler
                // before the failure is reported.
                leave(null)
                callback.onFailure(
                    AgoraRteError(
                        code,
                        "domain: RTC, info: join rtc channel timeout"
                    )
                )
            }
        })
        innerJoin(streamId, token, object : AgoraCallback<Unit> {
            override fun onSuccess(res: Unit?) {
                timeoutTask.cancel()
                callback.onSuccess(res)
            }

            override fun onFailure(error: AgoraRteError) {
                timeoutTask.cancel()
                callback.onFailure(error)
            }
        })
    }

    /**
     * Stores the stream id and token for rejoin and sets the local uid derived from the stream id.
     * It joins with automatic audio and video subscription turned off, so remote media arrives
     * only through the subscriber's explicit calls.
     */
    private fun innerJoin(streamId: String, token: String, callback: AgoraCallback<Unit>) {
        this.streamId = streamId
        this.token = token
        var executeApiSuccess = false
        rtcConnection.localUid = AgoraRteResult.uidConvert(streamId)
        val mediaOptions = ChannelMediaOptions()
        mediaOptions.autoSubscribeAudio = false
        mediaOptions.autoSubscribeVideo = false

        // Each join replaces the previous handler. The result lambda forwards a failure only once
        // executeApiSuccess is true, that is, after joinChannelEx has returned the OK code. When
        // the call itself fails, the return-code branch below reports it.
        rtcEngineEventHandler =
            AgoraRtcChannelEventHandler(
                this,
                this, rtcChannelId, streamId,
                { isSuccess, channelId, error ->
                    if (isSuccess) {
                        streams.put(streamId, rtcConnection)
                        onJoinChannelSuccess(channelId)
                        callback.onSuccess(Unit)
                    } else if (executeApiSuccess) {
                        // join Agora successfully but it called the callback of failure.
                        callback.onFailure(error)
                    }
                },
                { speakers, totalVolume ->
                    onAudioVolumeIndication(speakers, totalVolume)
                }
            )
        val rtcCode =
            rtcEngineEx.joinChannelEx(
                token,
                rtcConnection,
                mediaOptions,
                rtcEngineEventHandler
            )
        LogX.iAPICallMessage(TAG, "rtcCode:$rtcCode")
        executeApiSuccess = rtcCode == AgoraRteEngineUtils.ok()
        if (!executeApiSuccess) {
            // abs turns a negative engine return code into its positive value before it is
            // combined with the RTC service and scene module; for example, -2 becomes 2.
            val code = ErrorCodeManager.getCode(
                ErrorCodeService.RTC_SDK,
                ErrorCodeModule.Rte_Scene,
                abs(rtcCode)
            )
            callback.onFailure(
                AgoraRteError(
                    code,
                    AgoraRteEngineUtils.getErrorDescription(rtcCode)
                )
            )
        }
    }

    /**
     * Suspending form of join: it resumes with null on success and with the error on failure. No
     * cancellation handler is installed, so cancelling the coroutine does not stop the join.
     */
    override suspend fun join(streamId: String, token: String): AgoraRteError? =
        suspendCancellableCoroutine { cont ->
            join(streamId, token, object : AgoraCallback<Unit> {
                override fun onSuccess(res: Unit?) {
                    cont.resume(null)
                }

                override fun onFailure(error: AgoraRteError) {
                    cont.resume(error)
                }
            })
        }

    /**
     * Leaves first, then joins again with the stored stream id and token. needRestartRender is set
     * before the join so that internal_resume on the success path restarts all remote renders. If
     * the join fails, the flag stays set and the next internal_resume performs the restart.
     */
    override fun rejoin(callback: AgoraCallback<Unit>) {
        LogX.iAPICallMessage(TAG, "rejoin")
        leave(null)
        needRestartRender = true
        join(streamId, token, object : AgoraCallback<Unit> {
            override fun onSuccess(res: Unit?) {
                LogX.iAPICallMessage(TAG, "rejoin onSuccess")
                internal_resume()
                callback.onSuccess(res)
            }

            override fun onFailure(error: AgoraRteError) {
                callback.onFailure(error)
                LogX.iAPICallMessage(TAG, "rejoin onFailure error:$error")
            }
        })
    }

    /**
     * Clears the joined flag, the connection state and the countdown before leaving, so a later
     * DISCONNECTED notice no longer starts a timer. The callback reflects only the main
     * connection's leave; screen-share connections from the publish pool are left afterwards
     * without affecting it. Requires init, because streamPublisher is read unconditionally.
     */
    override fun leave(callback: AgoraCallback<Unit>?) {
        LogX.iAPICallMessage(TAG, "leave")
        isJoined = false
        mConnectionState = AgoraRtcConnectionState.DISCONNECTED
        agoraCountDownHelper.stopCountDown()
        rtcEngineEventHandler?.cleanupSnapshotListener()

        val rtcCode = rtcEngineEx.leaveChannelEx(rtcConnection)
        if (rtcCode == AgoraRteEngineUtils.ok()) {
            callback?.onSuccess(Unit)
            LogX.i(TAG, "leave rtc channel success , channel id : ${rtcConnection.channelId}")
        } else {
            val code = ErrorCodeManager.getCode(
                ErrorCodeService.RTC_SDK,
                ErrorCodeModule.Rte_Scene,
                abs(rtcCode)
            )
            callback?.onFailure(
                AgoraRteError(
                    code,
                    AgoraRteEngineUtils.getErrorDescription(rtcCode)
                )
            )
            LogX.e(
                TAG, "leave rtc channel fail , channel id :  ${rtcConnection.channelId} " +
                        ",code:" + rtcCode + ",msg:" + AgoraRteEngineUtils.getErrorDescription(
                    rtcCode
                )
            )
        }
        // 退出所有屏幕流
        streamPublisher.publishPool.publishedStreams.values.forEach {
            if (it.videoSourceType == AgoraRteVideoSourceType.SCREEN) {
                rtcEngineEx.leaveChannelEx(it.connection)
                LogX.i(
                    TAG,
                    "leave rtc channel ==> leave screen channel id : ${it.connection?.channelId}"
                )
            }
        }
        LogX.i(TAG, "leave removeHandler:$screenCaptureStateObserver")
        // join adds this handler back, so leave and join can alternate.
        rtcEngineEx.removeHandler(screenCaptureStateObserver)
    }

    /**
     * Acts only when paused, so repeated resume calls do nothing.
     */
    override fun resume() {
        LogX.iAPICallMessage(TAG, "resume isPaused:$isPaused")
        if (isPaused) {
            isPaused = false
            internal_resume()
        };
    }

    /**
     * Resumes the publisher, subscriber and event handler without checking or clearing isPaused;
     * rejoin calls it directly. The render restart runs once each time needRestartRender is set,
     * because the flag is cleared right after.
     */
    override fun internal_resume() {
        LogX.iAPICallMessage(TAG, "internal_resume needRestartRender:$needRestartRender")
        streamPublisher.resume()
        streamSubscriber.resume()
        rtcEngineEventHandler?.resume()
        if (needRestartRender) {
            canvasHelper.canvasPool.restartRenderAllRemoteVideoStream(rtcEngineEx)
            needRestartRender = false
        };
    }

    /**
     * Sets isPaused and pauses the parts only once until resume clears the flag. While the flag is
     * set, publish calls and updateChannelMediaOptionsEx return early, but unpublish and subscribe
     * calls still go through.
     */
    override fun pause() {
        LogX.iAPICallMessage(TAG, "pause isPaused:$isPaused")
        if (!isPaused) {
            isPaused = true
            streamPublisher.pause()
            streamSubscriber.pause()
            rtcEngineEventHandler?.pause()
        };
    }

    /**
     * With a null key nothing is sent to the engine, so encryption is neither enabled nor turned
     * off.
     */
    override fun setEncryptionConfig(config: AgoraEncryptionConfig) {
        if (config.encryptionKey != null) {
            rtcEngineEx.enableEncryptionEx(true, config.convert(), rtcConnection)
        }
    }

    override fun setVideoEncoderConfig(
        streamId: String,
        config: AgoraRteVideoEncoderConfig,
        streamType: AgoraRteVideoStreamType
    ) {
        streamPublisher.setVideoEncoderConfig(
            streamId,
            config = config,
            streamType = streamType,
            isOnlySetVideoConfig = true
        )
    }

    /**
     * While paused, returns AgoraRteResult.errorCode() without touching the publisher. Otherwise
     * it returns the publisher's code, which is also logged with the channel id and local uid.
     */
    override fun publishLocalVideoStream(
        token: String?,
        streamId: String, sourceId: String?,
        type: AgoraRteVideoSourceType,
        streamLayerBitMask: Int,
        codec: AgoraRteVideoCodecType?
    ): Int {
        if (AgoraRteUtils.isDebugMode()) {
            LogX.iAPICallParameters(
                TAG,
                "publishLocalVideoStream streamId:$streamId, channelId:${rtcConnection.channelId}, localUserId:${rtcConnection.localUid}"
            )
        }
        if (isPaused) {
            LogX.w(TAG, "rtc channel client is paused")
            return AgoraRteResult.errorCode();
        };
        val code =
            streamPublisher.publishLocalVideoStream(
                token,
                streamId,
                sourceId,
                type,
                streamLayerBitMask,
                codec
            )
        LogX.iAPICallParameters(
            TAG,
            "publishLocalVideoStream streamId:$streamId, channelId:${rtcConnection.channelId}, localUserId:${rtcConnection.localUid} code:$code"
        )
        return code
    }

    /**
     * Not blocked by pause, so streams can still be unpublished while the client is paused.
     */
    override fun unpublishLocalVideoStream(streamId: String, type: AgoraRteVideoSourceType): Int {
        if (AgoraRteUtils.isDebugMode()) {
            LogX.iAPICallParameters(TAG, "unPublish LocalVideoStream streamId:$streamId")
        }
        val code = streamPublisher.unpublishLocalVideoStream(streamId, type)
        LogX.iAPICallParameters(TAG, "unPublish LocalVideoStream streamId:$streamId code:$code")
        return code
    }

    /**
     * Follows the same pause rule as video: while paused it returns AgoraRteResult.errorCode();
     * otherwise it returns the publisher's result.
     */
    override fun publishLocalAudioStream(
        token: String?,
        streamId: String, sourceId: String?,
        type: AgoraRteAudioSourceType,
        audioType: AgoraRteAudioType?
    ): Int {
        if (AgoraRteUtils.isDebugMode()) {
            LogX.iAPICallParameters(TAG, "publishLocalAudioStream streamId:$streamId")
        }
        if (isPaused) {
            LogX.w(TAG, "rtc channel client is paused")
            return AgoraRteResult.errorCode();
        };
        val code = streamPublisher.publishLocalAudioStream(token, streamId, sourceId, type, audioType)
        LogX.iAPICallParameters(TAG, "publishLocalAudioStream streamId:$streamId code:$code")
        return code
    }

    override fun unpublishLocalAudioStream(
        streamId: String,
        type: AgoraRteAudioSourceType,
        audioType: AgoraRteAudioType?
    ): Int {
        if (AgoraRteUtils.isDebugMode()) {
            LogX.iAPICallParameters(TAG, "unPublish LocalAudioStream streamId:$streamId")
        }
        val code = streamPublisher.unpublishLocalAudioStream(streamId, type)
        LogX.iAPICallParameters(TAG, "unPublish LocalAudioStream streamId:$streamId code:$code")
        return code
    }

    /**
     * Subscription calls go straight to the subscriber whether or not the client is paused.
     */
    override fun subscribeRemoteVideoStream(
        streamId: String,
        streamLayer: AgoraRteStreamLayer
    ): Int {
        if (AgoraRteUtils.isDebugMode()) {
            LogX.iAPICallParameters(TAG, "streamId:$streamId")
        }
        return streamSubscriber.subscribeRemoteVideoStream(streamId, streamLayer)
    }

    override fun unsubscribeRemoteVideoStream(streamId: String): Int {
        if (AgoraRteUtils.isDebugMode()) {
            LogX.iAPICallParameters(TAG, "streamId:$streamId")
        }
        return streamSubscriber.unsubscribeRemoteVideoStream(streamId)
    }

    override fun subscribeRemoteAudioStream(streamId: String): Int {
        if (AgoraRteUtils.isDebugMode()) {
            LogX.iAPICallParameters(TAG, "subscribeRemoteAudioStream streamId:$streamId")
        }
        return streamSubscriber.subscribeRemoteAudioStream(streamId)
    }

    override fun unsubscribeRemoteAudioStream(streamId: String): Int {
        if (AgoraRteUtils.isDebugMode()) {
            LogX.iAPICallParameters(TAG, "unsubscribeRemoteAudioStream streamId:$streamId")
        }
        return streamSubscriber.unsubscribeRemoteAudioStream(streamId)
    }

    /**
     * Picks a target view, registers it with the canvas pool under the stream's uid, and calls
     * setupRemoteVideoEx in add mode. A SurfaceView or TextureView is used as given; a ViewGroup
     * gets a SurfaceView created or reused inside it; any other View throws. The target's hash
     * code is the canvas key.
     */
    override fun startRenderRemoteVideoStream(
        streamId: String,
        streamType: AgoraRteVideoStreamType,
        videoView: View,
        renderMode: AgoraVideoRenderMode,
        isMirror: Boolean,
        backgroundColor: Long?,
        listener: AgoraRemoteRenderListener?
    ): Int {
        if (AgoraRteUtils.isDebugMode()) {
            LogX.iAPICallParameters(
                TAG,
                "streamId:$streamId videoView:$videoView renderMode:${renderMode.value} isMirror:$isMirror"
            )
        }

        val texture = if (videoView is SurfaceView || videoView is TextureView) {
            videoView
        } else if (videoView is ViewGroup) {
            getTextureForCache(videoView, AgoraRteVideoInfo(streamId, videoView, renderMode, isMirror))
        } else {
            throw RuntimeException("videoView must be SurfaceView or TextureView or ViewGroup");
        }
        // The listener waits in renderListenerMap until the first frame. A later call for the same
        // stream replaces it.
        if (listener != null) {
            renderListenerMap.put(streamId, listener)
        }
        val viewHashCode = texture.hashCode().toString()
        //重复渲染在同一图层，需要先隐藏之前的视频流
        // The previous stream of this view is cleared; the same stream keeps the view it reuses.
        val lastCanvasTag = canvasHelper.canvasPool.getTagWithCanvasId(viewHashCode)
        if (lastCanvasTag != null && lastCanvasTag.streamId != streamId) {
            clearRenderData(lastCanvasTag.streamId)
        }
        // Stops whatever canvas is registered under this key before the new canvas is added under
        // it.
        canvasHelper.canvasPool.ifNeedStopRenderCanvas(viewHashCode, rtcEngineEx)

        val uid = AgoraRteResult.uidConvert(streamId)
        val videoCanvas = VideoCanvas(texture, renderMode.value, uid)
        videoCanvas.mirrorMode = if (isMirror) AgoraRteMirrorMode.ENABLED.value else AgoraRteMirrorMode.DISABLED.value
        videoCanvas.setupMode = VideoCanvas.VIEW_SETUP_MODE_ADD
        // The stream id is also passed to the pool as the tag's channel id.
        val channelId = streamId
        canvasHelper.canvasPool.addTagWithCanvasId(
            viewHashCode,
            streamId,
            channelId,
            videoCanvas,
            rtcConnection
        )
        // Converting Long to Int keeps the low 32 bits; for example, 0xFF000000 becomes -16777216,
        // the same ARGB int.
        backgroundColor?.let {
            videoCanvas.backgroundColor = it.toInt()
        }
        val ret = rtcEngineEx.setupRemoteVideoEx(videoCanvas, rtcConnection)

        // If the handler has already recorded a first frame for this stream, the first-frame step
        // runs now. Otherwise the listener and the renderMap promotion would wait for a frame that
        // has already arrived.
        if (ret == 0) {
            val videoFrameInfo = rtcEngineEventHandler?.getFirstRemoteVideoFrame(streamId)
            LogX.i(TAG, "videoFrame:$videoFrameInfo")
            videoFrameInfo?.let {
                onFirstRemoteVideoFrameRendered(streamId, it.width, it.height)
            }
        }
        LogX.iAPICallParameters(
            TAG,
            "render remote streamId:$streamId videoView:$videoView renderMode:${renderMode.value} isMirror:$isMirror code:$ret"
        )
        return ret
    }

    /**
     * Drops the stream's pending listener, its pending view entry and its cached view. It then
     * stops every canvas bound to the stream and returns the pool's code.
     */
    override fun stopRenderRemoteVideoStreamOnAllCanvas(streamId: String): Int {
        renderTempMap.remove(streamId)
        renderListenerMap.remove(streamId)
        clearRenderData(streamId)
        val code = canvasHelper.canvasPool.stopRenderOnAllCanvasWithSourceId(streamId, rtcEngineEx)
        LogX.iAPICallParameters(
            TAG,
            "stopRenderRemoteVideoStreamOnAllCanvas streamId:$streamId code:$code"
        )
        return code
    }

    override fun stopRemoteVideoStream(videoView: View): Int {
        // The key must match the one used when rendering: for a ViewGroup, the SurfaceView made
        // inside it.
        val viewHashCode = ((videoView as? ViewGroup)?.getChildAt(0) ?: videoView).hashCode().toString()
        // Clears the cached view of whichever stream is drawn on this key before the canvas is
        // stopped. The returned code comes from the pool.
        val canvasTag = canvasHelper.canvasPool.getTagWithCanvasId(viewHashCode)
        if (canvasTag != null) {
            clearRenderData(canvasTag.streamId)
        }
        val code = canvasHelper.canvasPool.ifNeedStopRenderCanvas(viewHashCode, rtcEngineEx)
        LogX.iAPICallParameters(
            TAG,
            "stopRemoteVideoStream videoView:$videoView code:$code"
        )
        return code
    }

    /**
     * Only renderMap entries are removed; a view still waiting in renderTempMap is left in place.
     */
    fun clearRenderData(streamId: String) {
        renderMap[streamId]?.removeView()
        renderMap.remove(streamId);
    }

    /**
     * Reuses the cached view only when renderMap holds an entry equal to info under
     * AgoraRteVideoInfo's equals, which requires that a first frame has arrived. Otherwise it
     * creates a new SurfaceView from the application context and places it in the ViewGroup. The
     * cached branch expects a SurfaceView or TextureView to be set; if neither is, the !! throws.
     */
    private fun getTextureForCache(videoView: ViewGroup, info: AgoraRteVideoInfo): View {
        renderMap[info.streamId]?.let {
            if (it == info) {
                LogX.w(TAG, "startRenderRemoteVideoStream streamId=${it.streamId} already rendered")
                return it.surfaceView ?: it.textureView!!
            }
        }
        val surfaceView = AgoraRteEngineUtils.createSurfaceView(videoView.context.applicationContext);
        info.surfaceView = surfaceView
        addSurfaceView(info.streamId, surfaceView, videoView, info);
        return surfaceView
    }

    /**
     * Empties the parent first so it holds only the new SurfaceView, sized to match the parent. It
     * then records info as pending until the first frame.
     */
    private fun addSurfaceView(
        streamId: String,
        surfaceView: SurfaceView,
        parent: ViewGroup,
        info: AgoraRteVideoInfo
    ) {
        if (parent.childCount > 0) {
            parent.removeAllViews();
        }
        parent.addView(
            surfaceView, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        renderTempMap[streamId] = info
    }

    /**
     * The listener is registered under the file path before the engine call, so the handler can
     * match the snapshot result to it. The returned code is only the engine's immediate result.
     */
    override fun takeSnapshot(
        streamId: String,
        filePath: String,
        callback: AgoraCallback<AgoraRtcSnapshotInfo>
    ): Int {
        if (AgoraRteUtils.isDebugMode()) {
            LogX.iAPICallParameters(TAG, "takeSnapshot streamId:$streamId filePath:$filePath")
        }
        rtcEngineEventHandler?.addSnapshotListener(filePath, callback)

        val code =
            rtcEngineEx.takeSnapshotEx(
                rtcConnection,
                AgoraRteResult.uidConvert(streamId),
                filePath
            )
        LogX.iAPICallParameters(
            TAG,
            "takeSnapshot streamId:$streamId filePath:$filePath code:$code"
        )
        return code
    }

    /**
     * Sends options that set only the role and, when given, the audience latency level.
     */
    fun setClientRole(role: Int, latencyLevel: Int?): Int {
        if (AgoraRteUtils.isDebugMode()) {
            LogX.iAPICallParameters(TAG, "set client role:$role latencyLevel:$latencyLevel")
        }
        val mediaOptions = ChannelMediaOptions()
        mediaOptions.clientRoleType = role
        latencyLevel?.let {
            mediaOptions.audienceLatencyLevel = it
        }
        val code = rtcEngineEx.updateChannelMediaOptionsEx(mediaOptions, rtcConnection)
        LogX.iAPICallParameters(
            TAG,
            "set client role:$role latencyLevel:$latencyLevel code:$code"
        )
        return code
    }

    /**
     * Clears both view maps, unregisters the general and per-connection handlers, and stops the
     * countdown, but does not leave the channel. Requires init, because rtcEngineEx is read.
     */
    override fun release(callback: FcrCallback<Any>?) {
        super.release(callback)
        renderTempMap.clear();
        renderMap.clear();
        LogX.i(TAG, "release removeHandler:$screenCaptureStateObserver")
        rtcEngineEx.removeHandler(screenCaptureStateObserver)
        // Lets the RTC client drop this channel's publisher and resume publishes held for it.
        publisherObserver.onLeaveChannel(rtcChannelId)
        agoraCountDownHelper.stopCountDown()
        if (rtcEngineEventHandler != null) {
            rtcEngineEx.removeHandlerEx(rtcEngineEventHandler, rtcConnection)
        }
    }

    override fun setRemoteVideoStreamType(
        streamId: String,
        type: AgoraRteVideoStreamType
    ): Int {
        if (AgoraRteUtils.isDebugMode()) {
            LogX.iAPICallParameters(TAG, "streamId:$streamId type:$type")
        }
        // Any type other than HIGH selects the low stream.
        val streamType = if (type == AgoraRteVideoStreamType.HIGH) {
            Constants.VideoStreamType.VIDEO_STREAM_HIGH
        } else {
            Constants.VideoStreamType.VIDEO_STREAM_LOW
        }
        val code = rtcEngineEx.setRemoteVideoStreamTypeEx(
            AgoraRteResult.uidConvert(streamId),
            streamType,
            rtcConnection
        )
        LogX.iAPICallParameters(TAG, "streamId:$streamId type:$type code:$code")
        return code
    }

    /**
     * Does nothing for a stream whose connector type is not NONE. Otherwise it handles video, then
     * audio: each is published when its state is Open and unpublished for any other state. The
     * returned codes are only logged by the called methods.
     */
    override fun updateLocalStreamPublishing(
        streamInfo: AgoraRteStreamInfo,
        token: String?,
        streamLayerBitMask: Int
    ) {
        LogX.i(
            TAG, "updateLocalStreamPublishing local streamId =${streamInfo.streamId} " +
                    "videoState:${streamInfo.videoState} audioState:${streamInfo.audioState} " +
                    "videoSourceType:${streamInfo.videoSourceType} audioSourceType:${streamInfo.audioSourceType}" +
                    "streamLayerBitMask:${streamLayerBitMask}" +
                    "codec:" + streamInfo.videoCodecType
        )
        if (streamInfo.connectorType != AgoraRteRoomConnectorType.NONE) {
            return
        }
        if (streamInfo.videoState == AgoraMediaState.Open) {
            publishLocalVideoStream(
                token,
                streamInfo.streamId,
                streamInfo.videoSourceId,
                streamInfo.videoSourceType,
                streamLayerBitMask,
                streamInfo.videoCodecType
            )
        } else {
            unpublishLocalVideoStream(streamInfo.streamId, streamInfo.videoSourceType)
        }
        if (streamInfo.audioState == AgoraMediaState.Open) {
            publishLocalAudioStream(
                token,
                streamId = streamInfo.streamId,
                sourceId = streamInfo.audioSourceId,
                type = streamInfo.audioSourceType,
                audioType = streamInfo.audioType
            )
        } else {
            unpublishLocalAudioStream(streamInfo.streamId, streamInfo.audioSourceType, streamInfo.audioType)
        }
    }

    /**
     * New stream token callback
     */
    override fun onStreamRtcTokenReceived(
        streamId: String,
        token: String
    ) {
        streamPublisher.onScreenShareTokenReceived(streamId, token);
    }

    /**
     * Promotes the stream's pending view into renderMap and fires its listener once.
     * startRenderRemoteVideoStream also calls this when a first frame was already seen.
     */
    override fun onFirstRemoteVideoFrameRendered(streamId: String, width: Int, height: Int) {
        LogX.i(
            TAG,
            "onFirstVideoFrame streamId:$streamId width->$width height->$height"
        )
        renderTempMap[streamId]?.let {
            renderMap[streamId] = it
        }
        renderListenerMap.remove(streamId)?.onFirstRemoteVideoFrameRendered(
            streamId,
            width,
            height
        )
    }

    /**
     * Each track gets its own ChannelMediaOptions with only that field set, so a null argument
     * leaves that track untouched. A track is published only if it is requested and its device is
     * OPEN; for example, videoState true with the camera closed sends publishCameraTrack false.
     * The call is ignored while paused.
     */
    override fun updateChannelMediaOptionsEx(videoState: Boolean?, audioState: Boolean?) {
        if (isPaused) {
            LogX.w(TAG, "rtc channel client is paused");
            return;
        }
        //音频轨道；视频轨道
        videoState?.let {
            val mediaOptions = ChannelMediaOptions()
            mediaOptions.publishCameraTrack =
                it && AgoraRteDeviceHelper.cameraState == AgoraRteMediaSourceState.OPEN
            val code = rtcEngineEx.updateChannelMediaOptionsEx(mediaOptions, rtcConnection)
            LogX.i(
                TAG,
                "publishCameraTrack : " + mediaOptions.publishCameraTrack + " , res:" + code
            )
        }
        audioState?.let {
            val mediaOptions = ChannelMediaOptions()
            mediaOptions.publishMicrophoneTrack =
                it && AgoraRteDeviceHelper.micState == AgoraRteMediaSourceState.OPEN
            val code = rtcEngineEx.updateChannelMediaOptionsEx(mediaOptions, rtcConnection)
            LogX.i(
                TAG,
                "publishMicrophoneTrack: " + mediaOptions.publishMicrophoneTrack + ", res:" + code
            )
        }
    }

    /**
     * The volume goes to the engine unchanged for the stream's uid; no range check happens here.
     */
    override fun adjustRemoteAudioStreamVolume(streamId: String, volume: Int): Int {
        val uid = AgoraRteResult.uidConvert(streamId)
        if (AgoraRteUtils.isDebugMode()) {
            LogX.iAPICallParameters(
                TAG,
                "adjustRemoteAudioStreamVolume streamId:$streamId volume:$volume"
            )
        }
        val code = rtcEngineEx.adjustUserPlaybackSignalVolumeEx(uid, volume, rtcConnection)
        LogX.iAPICallParameters(
            TAG,
            "adjustRemoteAudioStreamVolume streamId:$streamId volume:$volume code:$code"
        )
        return code
    }
}
