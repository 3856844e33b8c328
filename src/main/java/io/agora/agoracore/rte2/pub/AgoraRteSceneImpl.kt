/*
 * Runs one scene by joining its RTM signalling channel and its RTC media channel for a local user,
 * then keeping both in step. join launches a coroutine on a main-thread scope. That coroutine
 * builds the local user, joins RTM while access-point detection runs, then joins RTC and starts
 * online-state syncing. It reports the outcome through the callback and the scene observers.
 * Listener objects registered at construction relay RTC stats and connection states to observers,
 * pass RTM messages to the message controller, and republish local streams when camera, microphone
 * or stream state changes. Most listeners do nothing until the join flag is set, and leave
 * unregisters them, cancels the scope and leaves both channels before calling release.
 */
package io.agora.agoracore.rte2.pub

import android.text.TextUtils
import android.util.Log

import io.agora.agoracore.rte2.cmd.AgoraMessageSyncController
import io.agora.agoracore.rte2.cmd.AgoraRteConnectionSynchronizer
import io.agora.agoracore.rte2.cmd.bean.AgoraUserKickOutType
import io.agora.agoracore.rte2.cmd.bean.AgoraUserUpdatedEvent
import io.agora.agoracore.rte2.code.ErrorCode
import io.agora.agoracore.rte2.code.ErrorCodeManager
import io.agora.agoracore.rte2.code.ErrorCodeModule
import io.agora.agoracore.rte2.code.ErrorCodeService
import io.agora.agoracore.rte2.http.AgoraRteRequestManager
import io.agora.agoracore.rte2.http.AgoraRteSceneService
import io.agora.agoracore.rte2.http.bean.AgoraStreamLayersReq
import io.agora.agoracore.rte2.http.bean.AgoraStreamLayersRes
import io.agora.agoracore.rte2.internal.AgoraRtcTestCameraPublisher
import io.agora.agoracore.rte2.internal.AgoraRteApDetector
import io.agora.agoracore.rte2.internal.AgoraRteOnlineSynchronizer
import io.agora.agoracore.rte2.internal.api.AbsAgoraRtcClient
import io.agora.agoracore.rte2.internal.api.AbsAgoraRtmClient
import io.agora.agoracore.rte2.internal.api.AgoraRteApDetectorObserver
import io.agora.agoracore.rte2.internal.bean.AgoraEncryptionConfig
import io.agora.agoracore.rte2.internal.bean.AgoraRtcAccessPointConfig
import io.agora.agoracore.rte2.internal.bean.AgoraRtcChannelType
import io.agora.agoracore.rte2.internal.bean.AgoraRtcConnectionState
import io.agora.agoracore.rte2.internal.bean.AgoraRtcNetworkStats
import io.agora.agoracore.rte2.internal.bean.AgoraRteConnectionState
import io.agora.agoracore.rte2.internal.bean.AgoraRteExDataSyncTypeInfo
import io.agora.agoracore.rte2.internal.bean.AgoraRteMessage
import io.agora.agoracore.rte2.internal.bean.AgoraRteUserBaseSyncedEvent
import io.agora.agoracore.rte2.observer.AgoraRteMonitorObserver
import io.agora.agoracore.rte2.observer.AgoraRteSceneObserver
import io.agora.agoracore.rte2.observer.AgoraRteStreamPlayerObserver
import io.agora.agoracore.rte2.observer.AgoraRtmClientObserver
import io.agora.agoracore.rte2.observer.impl.AgoraRtcChannelClientSimpleObserver
import io.agora.agoracore.rte2.pub.api.AgoraRteEngine
import io.agora.agoracore.rte2.pub.api.AgoraRteLocalUser
import io.agora.agoracore.rte2.pub.api.AgoraRteMonitor
import io.agora.agoracore.rte2.pub.api.AgoraRteScene
import io.agora.agoracore.rte2.pub.bean.AgoraMediaState
import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioSourceType
import io.agora.agoracore.rte2.pub.bean.AgoraRteLocalAudioStats
import io.agora.agoracore.rte2.pub.bean.AgoraRteLocalVideoStats
import io.agora.agoracore.rte2.pub.bean.AgoraRteMediaSourceState
import io.agora.agoracore.rte2.pub.bean.AgoraRtePerformanceInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteRemoteAudioStats
import io.agora.agoracore.rte2.pub.bean.AgoraRteRemoteVideoStats
import io.agora.agoracore.rte2.pub.bean.AgoraRteRole
import io.agora.agoracore.rte2.pub.bean.AgoraRteRoomConnectorType
import io.agora.agoracore.rte2.pub.bean.AgoraRteSceneConfig
import io.agora.agoracore.rte2.pub.bean.AgoraRteSceneJoinSnapshotOptions
import io.agora.agoracore.rte2.pub.bean.AgoraRteScenePropertiesDeletedEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteScenePropertiesUpdatedEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamLatencyLevel
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamLayer
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamLayerEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserJoinedEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserLeftEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserListPropertiesDeletedEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserListPropertiesUpdatedEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserPageParams
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserPageResponse
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserPropertiesDeletedEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserPropertiesUpdatedEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoSourceType
import io.agora.agoracore.rte2.pub.track.observer.AgoraRteCameraTrackObserver
import io.agora.agoracore.rte2.pub.track.observer.AgoraRteInternalMediaControlObserver
import io.agora.agoracore.rte2.pub.track.observer.AgoraRteMicrophoneTrackObserver
import io.agora.agoracore.rte2.pub.track.observer.AgoraRteSceneInternalObserver
import io.agora.agoracore.rte2.utils.AgoraCoreUtils
import io.agora.agoracore.rte2.utils.AgoraRteUtils
import io.agora.agoracore.rte2.utils.AgoraSynDeviceStateManager
import io.agora.agoracore.rte2.utils.AgoraUserAndStreamManager
import io.agora.agoracore.rte2.utils.LogX
import io.agora.core.common.error.AgoraRteError
import io.agora.core.common.http.app.HttpCallback
import io.agora.core.common.http.bean.HttpBaseRes
import io.agora.core.common.obs.AgoraCallback
import io.agora.core.common.obs.FcrCallback
import io.agora.core.common.utils.CoroutinesHelper
import io.agora.core.common.utils.NetworkMonitor
import io.agora.core.common.utils.TimeUtil
import io.agora.rtc2.IRtcEngineEventHandler

import java.util.HashMap
import java.util.concurrent.Semaphore

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Used as the log tag for every LogX call here and as the name of the coroutine scope.
 */
private const val TAG = "AgoraRteScene"

/**
 * The init block registers listeners while the object is being built, so the scene already
 * receives RTM, track and network events before join runs. Those events are ignored until
 * isJoinSuccess becomes true.
 */
class AgoraRteSceneImpl(
    val rteEngine: AgoraRteEngine,
    rtcClient: AbsAgoraRtcClient,
    rtmClient: AbsAgoraRtmClient,
    var monitor: AgoraRteMonitor?,
    config: AgoraRteSceneConfig
) : AgoraRteScene(rtcClient, rtmClient, config) {
    /**
     * Set only by preHandlerJoinOptions during join. It stays null before that, which is why every
     * use goes through a safe call.
     */
    private var localUser: AgoraRteLocalUserImpl? = null
    /**
     * Created on demand by getStreamPlayer and kept for the life of the scene.
     */
    private var streamPlayer: AgoraRteStreamPlayerImpl? = null
    /**
     * Must be supplied through init before join or before any RTC connection-state callback.
     * Reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var apDetector: AgoraRteApDetector
    /**
     * Mutable copy of the constructor config. syncStreamLayer and fetchUserList read the scene id
     * for their requests from it.
     */
    var config = config
    /**
     * Observers told to recheck a local stream's media source state. addSceneInternalObserver
     * keeps this list free of duplicates, and release clears it.
     */
    private val sceneInternalObservers = mutableListOf<AgoraRteSceneInternalObserver>()
    /**
     * Parses channel and peer RTM messages for this scene. It is also asked to fetch lost
     * sequences after RTM reconnects.
     */
    private val messageController: AgoraMessageSyncController =
        AgoraMessageSyncController(this, dataSync.cmdListener)
    /**
     * Switches the main local stream's publishing to and from the test camera when the RTC
     * client's test-camera listener fires.
     */
    private var testCameraPublisher = AgoraRtcTestCameraPublisher(this)

    /**
     * A SupervisorJob lets a failed join coroutine end without cancelling the scope. Only leave
     * cancels this job, which also stops a join that is still running.
     */
    private val job = SupervisorJob()
    /**
     * The Main dispatcher runs join's callbacks and observer notifications on the main thread. The
     * blocking RTC and RTM joins switch to Dispatchers.Default.
     */
    private val scope = CoroutineScope(
        Dispatchers.Main + job + CoroutineName(TAG)
    )

    /**
     * Resyncs device state when the network comes back after join. release cancels its pending
     * HTTP call.
     */
    private val synDeviceStateManager = AgoraSynDeviceStateManager()
    /** Reports the local user online after an RTM reconnect unless something marks them online first. */
    private val connectionSynchronizer = AgoraRteConnectionSynchronizer()
    /**
     * Set when RTM reports RECONNECTING. The next CONNECTED reads it to decide whether lost
     * messages must be fetched, then clears it.
     */
    private var isRtmReconnect = false
    /**
     * RTM channel ids this scene has joined. Channel messages from any other channel are dropped.
     */
    private val channelIdList = mutableSetOf<String>()

    private var isStartTestCamera = false

    /**
     * retryCount and timeout apply only to the stream-layer request in syncStreamLayer.
     * fetchUserList uses the plain service.
     */
    private val retryCount = 5
    private val timeout = 3L

    /**
     * Only screen-share streams carry a token, looked up by stream id in the local user's
     * screen-share map. Camera and other sources return null, and so does a missing local user.
     */
    fun getStreamToken(streamInfo: AgoraRteStreamInfo): String? {
        return if (streamInfo.videoSourceType == AgoraRteVideoSourceType.SCREEN) {
            curLocalUser?.publishStreamInfoMap?.get(streamInfo.streamId)?.token
        } else {
            null
        }
    }

    /**
     * Flattens each streamId-to-layer entry into streamId-to-layer-number and posts it with the
     * current sync timestamp. For example, {"a": LOW, "b": HIGH} is sent as {"a": 1, "b": 128}.
     * Nothing is sent when there is no local user id.
     */
    private fun syncStreamLayer(streamLayerMap: Map<String, AgoraRteStreamLayer>, callback: HttpCallback<HttpBaseRes<AgoraStreamLayersRes>>? = null) {
        localUser?.userInfo?.userId?.let { userId ->

            val subStreamLayers = HashMap<String, Int>()
            streamLayerMap.forEach { (streamId, streamLayer) ->
                subStreamLayers[streamId] = streamLayer.layer
            }

            // A missing token becomes an empty string, and the request is still sent.
            val userToken = localUser?.userInfo?.userToken ?: ""
            val call = AgoraRteRequestManager.getCusService(
                retryCount,
                timeout,
                AgoraRteSceneService::class.java
            ).updateStreamLayers(
                userToken, AgoraRteUtils.appId, config.sceneId, userId, AgoraStreamLayersReq(subStreamLayers, getSyncTimestamp())
            )
            // The result goes only to the optional callback. The stream-player observer passes
            // none, so its outcomes are dropped after AgoraRteRequestManager handles them.
            AgoraRteRequestManager.exc(call, ErrorCodeModule.Rte_Scene, object : HttpCallback<HttpBaseRes<AgoraStreamLayersRes>>() {
                override fun onSuccess(result: HttpBaseRes<AgoraStreamLayersRes>?) {
                    callback?.onSuccess(result)
                }

                override fun onError(httpCode: Int, code: Int, message: String?) {
                    callback?.onError(httpCode, code, message)
                }
            })
        }
    }

    /**
     * Must be called before join, because apDetect and the RTC reconnect handling read the
     * lateinit apDetector.
     */
    override fun init(apDetector: AgoraRteApDetector) {
        this.apDetector = apDetector
        LogX.iAPICallParameters(TAG,"apDetector:$apDetector ")
    }

    /**
     * For each layer event, this collects the scene streams with the same id. Only camera streams
     * are republished, with no token and the publish layers now stored in data sync.
     */
    override fun onPublishStreamLayerChanged(
        sceneId: String,
        events: List<AgoraRteStreamLayerEvent>
    ) {
        events.forEach {
            val streamInfoList = mutableListOf<AgoraRteStreamInfo>()
            getStreamList().forEach { streamInfo ->
                if (streamInfo.streamId == it.streamId) {
                    streamInfoList.add(streamInfo)
                }
            }

            streamInfoList.forEach { streamInfo ->
                LogX.i(TAG,"updateLocalStreamPublishing for streamLayer update")
                if (streamInfo.videoSourceType == AgoraRteVideoSourceType.CAMERA) {
                    rtcChannelClient?.updateLocalStreamPublishing(
                        streamInfo,
                        null,
                        dataSync.getPublishStreamLayersByStreamId(streamInfo.streamId)
                    )
                }
            }
        }
    }

    /**
     * Handles three cases. If detection is not required, any cached config is applied and the
     * coroutine resumes. If detection has already finished, the cached result is applied, or the
     * coroutine fails when there is none. Otherwise a one-shot observer waits for the first
     * success or failure before detection starts. Redetection callbacks only call super here,
     * because redetection is handled by channelObserver after join.
     */
    private suspend fun apDetect(rtcClient : AbsAgoraRtcClient): Unit = suspendCoroutine { continuation ->
        if (!apDetector.isDetectRequired()) {
            apDetector.getAvailableRtcAccessPointConfig()?.let { rtcClient.setAccessPointConfig(it) }
            continuation.resume(Unit)
        } else if(apDetector.isFinished()){
            apDetectSetAccessPointConfig(rtcClient, continuation, apDetector.getAvailableRtcAccessPointConfig())
        }else{
            // 加入观察者 观察探测结果

            apDetector.addObserver(object : AgoraRteApDetectorObserver {
                override fun onDetectionSuccess() {
                    // The observer detaches before resuming. A continuation may be resumed only
                    // once, and a second detection result would throw IllegalStateException.
                    apDetector.removeObserver(this)
                    apDetectSetAccessPointConfig(rtcClient, continuation, apDetector.getAvailableRtcAccessPointConfig())
                }

                override fun onDetectionFailure() {
                    apDetector.removeObserver(this)
                    apDetectFailure(continuation)
                }

                override fun onRedetectionSuccess() {
                    super.onRedetectionSuccess()
                }

                override fun onRedetectionFailure() {
                    super.onRedetectionFailure()
                }
            })
            // Starting only after the observer is attached means a result delivered during start
            // is not missed.
            apDetector.start()
        }
    }

    /**
     * Builds the local user from the snapshot (the user data sync loaded from it, with its token)
     * off the main thread. Its completion is what makes localUser non-null for the rest of join.
     */
    private suspend fun preHandlerJoinOptions(options: AgoraRteSceneJoinSnapshotOptions){
        withContext(Dispatchers.Default) {
            localUser = AgoraRteLocalUserImpl(dataSync.userInfo!!.also { it.userToken = options.snapshot.localUser.userToken }, this@AgoraRteSceneImpl)
        }
    }

    /**
     * The snapshot and the server time difference are stored synchronously, before the coroutine
     * starts. Data-sync getters therefore reflect the snapshot as soon as join returns.
     */
    override fun join(options: AgoraRteSceneJoinSnapshotOptions, callback: AgoraCallback<Unit>?) {
        LogX.iAPICallParameters(TAG,"options:$options")
        dataSync.snapshot = options.snapshot
        TimeUtil.putDiffTime(options.timestamp)

        // Catches any exception thrown in the join coroutine. An AgoraRteSceneException keeps its
        // code, and any other Throwable is reported as -1 with its message. The callback and the
        // scene observers both receive the same error.
        val handler = CoroutineExceptionHandler { _, throwable ->
            LogX.e(TAG, "join scene fail:${Log.getStackTraceString(throwable)}")
            val code = (throwable as? AgoraRteSceneException)?.code ?: -1
            val error = AgoraRteError(code, throwable.message ?: "")
            callback?.onFailure(error)
            forEachObserver { it.onJoinSceneFailure(error, sceneId) }
        }
        scope.launch(handler) {
            preHandlerJoinOptions(options)
            // The first RTM channel from sysConfig is the default one. A null sysConfig or channel
            // list throws NullPointerException through the !!, and an empty list throws
            // IndexOutOfBoundsException. Both reach the handler as code -1.
            val defaultRtmChannelId: String = options.snapshot.sysConfig?.rtmChannels!![0]
            // The RTM join and access-point detection run at the same time. Both must finish
            // before the RTC join, which needs the access-point config. If either fails, the
            // launch coroutine is cancelled, which cancels the other, and the exception goes to
            // the handler.
            val joinRtmDeferred = async { joinRtm(defaultRtmChannelId) }
            val prepareChannelsDeferred = async { apDetect(rtcClient) }
            prepareChannelsDeferred.await()
            joinRtmDeferred.await()
            // The local user's stream uuid is the RTC stream id, and the scene id is the RTC
            // channel id.
            joinRtc(
                options.snapshot.localUser.streamUuid,
                options.snapshot.localUser.rtcToken,
                sceneId,
                options.latencyLevel,
                options.streamEncryptionConfig,
                AgoraRtcChannelType.from(options.snapshot.sysConfig?.rtcChannelType)
            )
            LogX.i(TAG,"join scene success")
            // Setting this flag opens the isJoinSuccess checks in the RTC, RTM, track, network and
            // media-control listeners.
            isJoinSuccess = true

            // 启动上下线同步
            onlineSynchronizer = AgoraRteOnlineSynchronizer()
            // With no onlineStateEnsureDelay in sysConfig, the synchronizer gets 3 * 1000L, that
            // is 3000.
            onlineSynchronizer?.init(options.snapshot.sysConfig?.onlineStateEnsureDelay ?: 3 * 1000L, options.snapshot.localUser.userUuid, config.sceneId)
            connectionSynchronizer.init(options.snapshot.sysConfig?.onlineStateEnsureDelay, options.snapshot.localUser.userUuid, config.sceneId)

            // If there is no local user, an empty id is used, so the stream lookup passed to init
            // finds no streams.
            val localUserId = localUser?.getLocalUserId() ?: ""
            localUser?.init(sceneId,localUserId,getStreamsByUserId(localUserId))
            // The caller's success callback fires after the local user is initialised and before
            // scene observers hear onJoinSceneSuccess.
            callback?.onSuccess(null)
            forEachObserver { it.onJoinSceneSuccess(sceneId) }
        }
    }

    override fun getLocalExDataSyncTypeList(): List<AgoraRteExDataSyncTypeInfo>? {
        return dataSync.getLocalExDataSyncTypeList()
    }

    override fun getUserListByRole(userRole: AgoraRteRole): List<AgoraRteUserInfo> {
        return dataSync.getUserListByRole(userRole)
    }

    /**
     * Creates the RTC channel client and hands it to the stream player, then applies any
     * encryption config. Local streams are staged for publishing before joining, and the join runs
     * as a blocking, retried call on Dispatchers.Default. A failed join throws so that join's
     * handler reports the error.
     */
    private suspend fun joinRtc(streamId: String, rtcToken: String, channelId: String, latencyLevel: AgoraRteStreamLatencyLevel, config: AgoraEncryptionConfig?, channelType: AgoraRtcChannelType) {
        LogX.i(TAG,"streamId:$streamId channelId:$channelId latencyLevel:$latencyLevel rtcChannelType:$channelType")
        withContext(Dispatchers.Default) {
            //创建rtc房间
            rtcChannelClient = rtcClient.createChannelClient(channelId, latencyLevel, channelType)

            getStreamPlayer()?.setRtcChannelClient(rtcChannelClient)
            config?.let {
                rtcChannelClient?.setEncryptionConfig(it)
            }
            localUser?.userInfo?.userId?.let { userId ->
                getStreamsByUserId(userId)?.forEach {
                    // Only local streams whose connectorType is NONE are staged for publishing
                    // here. Streams with a connector are skipped.
                    if(it.connectorType == AgoraRteRoomConnectorType.NONE){
                        rtcChannelClient?.updateLocalStreamPublishing(it, null,dataSync.getPublishStreamLayersByStreamId(it.streamId))
                    }
                }
            }

            //加入房间
            val error = AgoraCoreUtils.executeWithRetry(TAG,"joinRtc", 1) {
                var result: AgoraRteError? = null
                rtcChannelClient?.let { client ->
                    val sem = Semaphore(0)
                    client.join(streamId,rtcToken, object : AgoraCallback<Unit> {
                        override fun onSuccess(res: Unit?) {
                            result = null
                            sem.release()
                        }

                        override fun onFailure(error: AgoraRteError?) {
                            result = error
                            sem.release()
                        }
                    }
                    )

                    sem.acquire()
                }
                result
            }

            // The RTC error code is carried in an AgoraRteSceneException so that join's handler
            // can report it rather than -1.
            if(error != null){
                LogX.e(TAG,"join rtc fail , channelId:${sceneId},error:${error.code},msg:${error.message}")
                throw AgoraRteSceneException(error.code,error.message ?: "")
            }else{
                // channelObserver is attached only after a successful join, so stats and
                // connection states start flowing from then on. Dual-stream mode comes from the
                // engine's dual camera video stream config.
                rtcChannelClient?.addObserver(channelObserver)
                rtcChannelClient?.setDualStreamMode(rteEngine.config.dualCameraVideoStreamConfig)
                LogX.i(TAG,"join rtc channel success , channelId : ${sceneId}")
            }
        }
    }

    /**
     * Creates and joins the RTM channel client with the same blocking, retried pattern as joinRtc.
     * A null result means success, and a non-null error is thrown as an AgoraRteSceneException.
     */
    private suspend fun joinRtm(channelId: String) {
        LogX.i(TAG,"channelId:$channelId")
        withContext(Dispatchers.Default) {
            // The channel id is recorded before the join is attempted, so it stays in the message
            // filter even if the join fails.
            channelIdList.add(channelId)
            rtmChannelClient = rtmClient.createChannelClient(channelId)
            val joinChannelResult =  AgoraCoreUtils.executeWithRetry(TAG,"joinRtm", 1) {
                var result: AgoraRteError? = null
                rtmChannelClient?.let { channelClient ->
                    val sem = Semaphore(0)
                    channelClient.join(object :
                        AgoraCallback<Unit> {
                        override fun onSuccess(res: Unit?) {
                            result = null
                            sem.release()
                        }
                        override fun onFailure(error: AgoraRteError?) {
                            result = error
                            sem.release()
                        }
                    })
                    sem.acquire()
                }
                result
            }

            if(joinChannelResult != null){
                LogX.e(TAG, "join rtm fail, channelId: $channelId,error:${joinChannelResult.code} ,msg:${joinChannelResult.message}")
                throw AgoraRteSceneException(joinChannelResult.code,joinChannelResult.message ?: "")
            }else{
                LogX.i(TAG, "join rtm channel success , channelId: $channelId")
            }
        }
    }

    /**
     * Called once from init. It installs the test-camera listener and the RTM, scene, camera and
     * microphone observers, and registers for network changes. leave undoes each of these except
     * sceneObserver, which release removes.
     */
    private fun handleSceneChannelMessage() {
        // When flag is true, the main local stream is republished from the test camera, and when
        // false its publishing is reset. With no local user or no main stream, only
        // isStartTestCamera changes.
        rtcClient.onTestCameraListener = { deviceId, flag ->
            isStartTestCamera = flag
            val streamInfos = dataSync.userInfo?.userId?.let { getStreamsByUserId(it) }
            streamInfos?.firstOrNull { it.isMainStream() }?.let { streamInfo ->
                if (flag){
                    testCameraPublisher.updateLocalStreamPublishByTestCamera(streamInfo)
                } else {
                    testCameraPublisher.resetLocalStreamPublishByTestCamera(streamInfo)
                }
            }
        }
        rtmClient.addObserver(rtmClientObserver)
        addObserver(sceneObserver)
        rteEngine.getMediaControl().getCameraVideoTrack().addObserver(cameraTrackObserver)
        rteEngine.getMediaControl().getMicrophoneAudioTrack().addObserver(micTrackObserver)

        // The receiver is registered with the engine's context here. leave unregisters it inside a
        // try that ignores any exception.
        NetworkMonitor.registerNetConnChangedReceiver(rteEngine.context)
        NetworkMonitor.addNetConnChangedListener(netConnChangedListener)

    }

    /**
     * Delivers the message to scene observers on the main thread, keyed by its id. type and
     * isNeedCheck are only logged.
     */
    override fun onCustomMessageReceived(type: Int, id: String, info: AgoraRteMessage, isNeedCheck: Boolean) {
        LogX.i(TAG, "onCustomMessageReceived type:$type,isNeedCheck$isNeedCheck, id:$id, info:$info")
        CoroutinesHelper.runMainThread {
            forEachObserver { it.onSceneMessageReceived(info, id) }
        }
    }

    /**
     * Each callback calls super and then forwards the event to the matching observers: scene
     * observers, stream-player observers or the monitor's observers. It is attached in joinRtc and
     * removed in leave.
     */
    private val channelObserver = object : AgoraRtcChannelClientSimpleObserver(){
        override fun onVideoStreamSizeChanged(streamId: String, width: Int, height: Int) {
            forEachObserver { it.onVideoStreamSizeChanged(streamId, width, height) }
        }

        override fun onNetworkQualityUpdated(streamId: String, txQuality: Int, rxQuality: Int, channelId: String) {
            super.onNetworkQualityUpdated(streamId , txQuality , rxQuality , channelId)
            forEachObserver { it.onNetworkQualityUpdated(streamId , txQuality , rxQuality , channelId ) }
        }

        override fun onNetworkStatsUpdated(stats: AgoraRtcNetworkStats, channelId: String) {
            super.onNetworkStatsUpdated(stats, channelId)
            forEachObserver { it.onNetworkStatsUpdated(stats, channelId) }
        }

        // Copies CPU and memory figures from RtcStats into an AgoraRtePerformanceInfo. Inside
        // monitor?.run, forEachObserver is called on the monitor, so the monitor's observers get
        // it. Nothing is sent when stats or monitor is null.
        override fun onChannelStats(channelId: String, stats: IRtcEngineEventHandler.RtcStats?) {
            super.onChannelStats(channelId, stats)
            stats?.let {
                val per = AgoraRtePerformanceInfo()
                per.cpuTotalUsage = it.cpuTotalUsage
                per.cpuAppUsage = it.cpuAppUsage
                per.memoryAppUsageRatio = it.memoryAppUsageRatio
                per.memoryTotalUsageRatio = it.memoryTotalUsageRatio
                per.memoryAppUsageInKbytes = it.memoryAppUsageInKbytes
                monitor?.run {
                    forEachObserver { it.onPerformanceUpdated(per) }
                }
            }
        }

        // Remote volume goes to the stream player's observers, not the scene's.
        override fun onRemoteAudioVolumeUpdated(streamId: String, volume: Int, channelId: String) {
            super.onRemoteAudioVolumeUpdated(streamId, volume, channelId)
            getStreamPlayer()?.forEachObserver { it.onRemoteAudioStreamVolumeUpdated(streamId, volume, channelId) }
        }

        override fun onLocalAudioStatsUpdated(sceneId: String, streamId: String, stats: AgoraRteLocalAudioStats) {
            super.onLocalAudioStatsUpdated(sceneId, streamId, stats)
            forEachObserver { it.onLocalAudioStatsUpdated(sceneId, streamId, stats) }
        }

        override fun onLocalVideoStatsUpdated(sceneId: String, streamId: String, stats: AgoraRteLocalVideoStats) {
            super.onLocalVideoStatsUpdated(sceneId, streamId, stats)
            forEachObserver { it.onLocalVideoStatsUpdated(sceneId, streamId, stats) }
        }

        override fun onRemoteVideoStatsUpdated(sceneId: String, streamId: String, stats: AgoraRteRemoteVideoStats) {
            super.onRemoteVideoStatsUpdated(sceneId, streamId, stats)
            forEachObserver { it.onRemoteVideoStatsUpdated(sceneId, streamId, stats) }
        }

        override fun onRemoteAudioStatsUpdated(sceneId: String, streamId: String, stats: AgoraRteRemoteAudioStats) {
            super.onRemoteAudioStatsUpdated(sceneId, streamId, stats)
            forEachObserver { it.onRemoteAudioStatsUpdated(sceneId, streamId, stats) }
        }

        // A RECONNECTING state triggers access-point re-detection. If restart returns true, an
        // observer is added that applies the new config on redetection success, and the method
        // returns early. In that case the monitor is not told about this RECONNECTING. Other
        // states, or a restart that returns false, are mapped one-to-one to RTE states for monitor
        // observers, but only after join. The observer removes itself on either redetection result.
        override fun onConnectionStateUpdated(channelId: String, state: AgoraRtcConnectionState) {
            super.onConnectionStateUpdated(channelId, state)
            LogX.d(TAG, "rtc onConnectionStateUpdated channelId:$channelId  state:$state")
            // 这里判断一下如果是RECONNECTING 说明网络问题出现了, 开启ap探测
            if(state == AgoraRtcConnectionState.RECONNECTING){
                if(apDetector.restart()){
                    apDetector.addObserver(object : AgoraRteApDetectorObserver {
                        override fun onDetectionSuccess() {

                        }

                        override fun onDetectionFailure() {

                        }

                        override fun onRedetectionSuccess() {
                            apDetector.removeObserver(this)
                            apDetector.getAvailableRtcAccessPointConfig()?.let { rtcClient.setAccessPointConfig(it) }
                        }

                        override fun onRedetectionFailure() {
                            apDetector.removeObserver(this)
                        }
                    })
                    return
                }
            }

            if(isJoinSuccess){
                // The when is used as a value without an else branch, so it must cover every
                // AgoraRtcConnectionState. A new constant would stop this from compiling until it
                // is mapped.
                val rteState = when(state){
                    AgoraRtcConnectionState.ABORTED -> AgoraRteConnectionState.ABORTED
                    AgoraRtcConnectionState.DISCONNECTED -> AgoraRteConnectionState.DISCONNECTED
                    AgoraRtcConnectionState.CONNECTING -> AgoraRteConnectionState.CONNECTING
                    AgoraRtcConnectionState.RECONNECTING -> AgoraRteConnectionState.RECONNECTING
                    AgoraRtcConnectionState.CONNECTED -> AgoraRteConnectionState.CONNECTED
                }

                monitor?.forEachObserver { it.onConnectionStateUpdated(rteState) }
            }
        }
    }
    /**
     * Once joined, any camera state change recomputes the camera publish flag for every local
     * stream through updateChannelMediaOptionsEx.
     */
    private val cameraTrackObserver = object : AgoraRteCameraTrackObserver{
        override fun onCameraStateUpdated(
            deviceId: String,
            state: AgoraRteMediaSourceState
        ) {
            if(!isJoinSuccess){
                return
            }
            LogX.i(TAG,"cameraTrackObserver state 为 $state")
            updateChannelMediaOptionsEx(updateCamera = true)
        }
    }
    /**
     * Once joined, any microphone state change recomputes the microphone publish flag for every
     * local stream. Volume indications only call super.
     */
    private val micTrackObserver = object : AgoraRteMicrophoneTrackObserver{
        override fun onMicStateUpdated(
            deviceId: String,
            state: AgoraRteMediaSourceState
        ) {
            if(!isJoinSuccess){
                return
            }
            updateChannelMediaOptionsEx(updateMic = true)
        }

        override fun onAudioVolumeIndicationUpdated(
            deviceId: String,
            volume: Int,
            totalVolume: Int
        ) {
            super.onAudioVolumeIndicationUpdated(deviceId, volume, totalVolume)
        }
    }
    /**
     * Receives RTM traffic for the whole client. Messages are handled only after join, and channel
     * messages only from channels in channelIdList.
     */
    private val rtmClientObserver = object : AgoraRtmClientObserver {
        override fun onChannelMessageReceived(channelId: String, message: String) {
            if(!isJoinSuccess){
                return
            }
            //收到了不该收到的channel消息 , 不予处理
            if(!channelIdList.contains(channelId)){
                return
            }
            // Parsing errors are logged and swallowed, so one malformed message does not break the
            // RTM observer for later messages.
            try {
                messageController.receiveChannelMessage(channelId,message)
            }catch (e:Exception){
                e.printStackTrace()
                LogX.w(TAG,"dispatchMessage channel error:${Log.getStackTraceString(e)}")
            }
        }

        override fun onPeerMessageReceived(userId: String, message: String) {
            if(!isJoinSuccess){
                return
            }
            try {
                messageController.receivePeerMessage(userId,message)
            }catch (e:Exception){
                e.printStackTrace()
                LogX.w(TAG,"dispatchMessage peer error:${Log.getStackTraceString(e)}")
            }
        }

        // Runs with no join check. RECONNECTING sets isRtmReconnect, and the next CONNECTED
        // fetches lost sequences and clears it. A CONNECTED without a prior RECONNECTING fetches
        // nothing. For example, RECONNECTING pauses the RTC channel and sets the flag, and a later
        // CONNECTED fetches, clears the flag and resumes RTC. DISCONNECTED also pauses RTC.
        override fun onConnectionStateUpdated(state: AgoraRteConnectionState) {
            super.onConnectionStateUpdated(state)
            LogX.e(TAG,"AgoraRtmClient onConnectionStateUpdated state:$state isRtmReconnect：${isRtmReconnect}")
            if(state == AgoraRteConnectionState.RECONNECTING){
                isRtmReconnect = true
                connectionSynchronizer.setOnline(false)
            }else if(state==AgoraRteConnectionState.CONNECTED && isRtmReconnect){
                LogX.i(TAG, "rtm reconnect, fetch seq（100）")
                messageController.fetchLostSequence()
                if (isJoinSuccess) connectionSynchronizer.start()
                isRtmReconnect = false
            }
            if(state==AgoraRteConnectionState.DISCONNECTED || state==AgoraRteConnectionState.RECONNECTING){
                rtcChannelClient?.pause()
            }else if(state == AgoraRteConnectionState.CONNECTED){
                rtcChannelClient?.resume()
            }
        }

        override fun onTokenPrivilegeWillExpire(channelName: String?) {
            super.onTokenPrivilegeWillExpire(channelName)
        }
    }
    /**
     * The scene subscribes to its own events in handleSceneChannelMessage. Stream additions and
     * updates recheck device state and local publishing, and removals turn streams off before
     * republishing. The remaining overrides only call super.
     */
    private val sceneObserver = object : AgoraRteSceneObserver {
        override fun onStreamsUpdated(
            events: List<AgoraRteStreamEvent>,
            sceneId: String
        ) {
            super.onStreamsUpdated(events, sceneId)
            checkDeviceState(events)
            checkStreamState(false, streams = events)
        }

        override fun onStreamsAdded(events: List<AgoraRteStreamEvent>, sceneId: String) {
            super.onStreamsAdded(events, sceneId)
            checkDeviceState(events)
            checkStreamState(false, streams = events)
        }

        override fun onStreamsRemoved(events: List<AgoraRteStreamEvent>, sceneId: String) {
            super.onStreamsRemoved(events, sceneId)
            checkStreamState(isDeleteStream = true, streams = events)
        }

        // Only local, non-screen-share streams are passed to the internal observers for a media
        // source check.
        fun checkDeviceState(events: List<AgoraRteStreamEvent>) {
            // 通知内部观察者检查本端非屏幕共享流的设备状态
            events.filter {
                it.modifiedStream.owner.userId == localUser?.getLocalUserId() && !it.modifiedStream.isScreenVideoEnable()
            }.forEach { stream ->
                sceneInternalObservers.forEach {
                    it.onCheckMediaSourceState(sceneId, stream.modifiedStream)
                }
            }
        }

        /**
         * 根据流变化更新本端流在rtc中的发布状态
         */
        fun checkStreamState(
            isDeleteStream: Boolean,
            streams: List<AgoraRteStreamEvent>
        ) {
            // For a removal batch, the inner loop marks every stream in the batch Off before any
            // stream is republished. A removed local stream is therefore pushed to RTC with both
            // states Off. Local streams are republished with their screen token, if any, and their
            // current publish layers. Remote streams are not touched.
            streams.forEach { streamEvent ->
                val streamInfo = streamEvent.modifiedStream
                val isLocal = streamInfo.owner.userId == localUser?.getLocalUserId()

                if (isDeleteStream) {
                    streams.forEach {
                        it.modifiedStream.videoState = AgoraMediaState.Off
                        it.modifiedStream.audioState = AgoraMediaState.Off
                    }
                }
                if (isLocal) {
                    val token = getStreamToken(streamInfo)
                    //修改sdk发布的内容
                    rtcChannelClient?.updateLocalStreamPublishing(
                        streamInfo,
                        token,
                        dataSync.getPublishStreamLayersByStreamId(streamInfo.streamId)
                    )
                }
            }
        }

        // A kick-out event passes true to the online synchronizer's localIsOnline.
        override fun onUserKickedOut(
            sceneId: String,
            userInfo: AgoraRteUserInfo,
            type: AgoraUserKickOutType
        ) {
            super.onUserKickedOut(sceneId, userInfo, type)
            // 同步本地上下线状态信息
            onlineSynchronizer?.localIsOnline(true)
        }

        override fun onSceneMessageReceived(message: AgoraRteMessage, sceneId: String) {
            super.onSceneMessageReceived(message, sceneId)
        }

        override fun onScenePropertiesUpdated(sceneId: String, event: AgoraRteScenePropertiesUpdatedEvent, lastSceneProperties: Map<String, Any>?) {
            super.onScenePropertiesUpdated(sceneId, event, lastSceneProperties)
        }

        override fun onScenePropertiesDeleted(event: AgoraRteScenePropertiesDeletedEvent, sceneId: String) {
            super.onScenePropertiesDeleted(event, sceneId)
        }


        override fun onUserPropertiesUpdated(event: AgoraRteUserPropertiesUpdatedEvent, sceneId: String) {
            super.onUserPropertiesUpdated(event, sceneId)
        }

        override fun onUserPropertiesDeleted(event: AgoraRteUserPropertiesDeletedEvent, sceneId: String) {
            super.onUserPropertiesDeleted(event, sceneId)
        }

        @Deprecated("接口不会再下发这种结构，有的话，让接口改")
        override fun onUserListPropertiesUpdated(event: AgoraRteUserListPropertiesUpdatedEvent, sceneId: String) {
            super.onUserListPropertiesUpdated(event, sceneId)
        }

        @Deprecated("接口不会再下发这种结构，有的话，让接口改")
        override fun onUserListPropertiesDeleted(event: AgoraRteUserListPropertiesDeletedEvent, sceneId: String) {
            super.onUserListPropertiesDeleted(event, sceneId)
        }

        override fun onRemoteUsersJoined(events: List<AgoraRteUserJoinedEvent>, sceneId: String) {
            super.onRemoteUsersJoined(events, sceneId)
        }

        override fun onRemoteUsersLeft(events: List<AgoraRteUserLeftEvent>, sceneId: String) {
            super.onRemoteUsersLeft(events, sceneId)

        }

        override fun onUserUpdated(roomId: String,  event: AgoraUserUpdatedEvent) {
            super.onUserUpdated(roomId,  event)
        }

        override fun onNetworkQualityUpdated(streamId: String, txQuality: Int, rxQuality: Int, sceneId: String) {
            super.onNetworkQualityUpdated(streamId, txQuality, rxQuality, sceneId)
        }

        override fun onNetworkStatsUpdated(stats: AgoraRtcNetworkStats, sceneId: String) {
            super.onNetworkStatsUpdated(stats, sceneId)
        }

        override fun onJoinSceneSuccess(sceneId: String) {
            super.onJoinSceneSuccess(sceneId)
        }

        override fun onJoinSceneFailure(error: AgoraRteError, sceneId: String) {
            super.onJoinSceneFailure(error, sceneId)
        }

        override fun onLocalVideoStatsUpdated(sceneId: String, streamId: String, stats: AgoraRteLocalVideoStats) {
            super.onLocalVideoStatsUpdated(sceneId, streamId, stats)
        }

        override fun onVideoStreamSizeChanged(streamId: String, width: Int, height: Int) {
            super.onVideoStreamSizeChanged(streamId, width, height)
        }

        override fun onLocalAudioStatsUpdated(sceneId: String, streamId: String, stats: AgoraRteLocalAudioStats) {
            super.onLocalAudioStatsUpdated(sceneId, streamId, stats)
        }

        override fun onRemoteVideoStatsUpdated(sceneId: String, streamId: String, stats: AgoraRteRemoteVideoStats) {
            super.onRemoteVideoStatsUpdated(sceneId, streamId, stats)
        }

        override fun onRemoteAudioStatsUpdated(sceneId: String, streamId: String, stats: AgoraRteRemoteAudioStats) {
            super.onRemoteAudioStatsUpdated(sceneId, streamId, stats)
        }

        override fun onAllUserCountUpdated(sceneId: String, count: Int) {
            super.onAllUserCountUpdated(sceneId, count)
        }

        override fun onUserCountUpdatedByRole(sceneId: String, userRole: AgoraRteRole, count: Int) {
            super.onUserCountUpdatedByRole(sceneId, userRole, count)
        }

        override fun onLocalExDataSyncTypeAdded(sceneId: String, info: AgoraRteExDataSyncTypeInfo) {
            super.onLocalExDataSyncTypeAdded(sceneId,info)
        }

        override fun onLocalExDataSyncTypeRemoved(sceneId: String, info: AgoraRteExDataSyncTypeInfo) {
            super.onLocalExDataSyncTypeRemoved(sceneId,info)
        }

        override fun onRemoteUsersSynced(sceneId: String, events: List<AgoraRteUserBaseSyncedEvent>) {
            super.onRemoteUsersSynced(sceneId,events)

        }

        override fun onRemoteUsersDesynced(sceneId: String, events: List<AgoraRteUserBaseSyncedEvent>) {
            super.onRemoteUsersDesynced(sceneId,events)
        }
    }
    /**
     * Forwards the stream player's subscribed-layer changes to the server through syncStreamLayer,
     * without a result callback. init attaches it, and release removes it.
     */
    private val streamLayerObserver = object : AgoraRteStreamPlayerObserver {
        override fun onSubscribeRemoteVideoLayersChanged(streamLayerMap: Map<String, AgoraRteStreamLayer>) {
            syncStreamLayer(streamLayerMap)
        }

        override fun onRemoteAudioStreamVolumeUpdated(
            streamId: String,
            volume: Int,
            sceneId: String
        ) {
            super.onRemoteAudioStreamVolumeUpdated(streamId, volume, sceneId)
        }
    }
    /**
     * After join, a change to a connected network state asks synDeviceStateManager to resync this
     * scene's device state. Disconnects are ignored.
     */
    private val netConnChangedListener = object : NetworkMonitor.Companion.NetConnChangedListener {
        override fun onNetConnChanged(connectStatus: NetworkMonitor.Companion.ConnectStatus) {
            if(isJoinSuccess){
                if (NetworkMonitor.isConnectedByState(connectStatus)) {
                    LogX.i(TAG,"onNetConnChanged connectStatus:$connectStatus")
                    synDeviceStateManager.checkSynDeviceState(this@AgoraRteSceneImpl)
                }
            }
        }
    }
    /**
     * Registered in init only when a monitor was given. An ABORTED state, which channelObserver
     * forwards only after join, makes the scene leave.
     */
    private val mMonitorObserver = object : AgoraRteMonitorObserver {
        override fun onPerformanceUpdated(info: AgoraRtePerformanceInfo) {
        }

        override fun onConnectionStateUpdated(state: AgoraRteConnectionState) {
            if (state == AgoraRteConnectionState.ABORTED) {
                leave()
            }
        }
    }
    /**
     * After join, any track state change asks every internal observer to recheck every local
     * stream, whichever source changed.
     */
    private val internalMediaControlObserver = object : AgoraRteInternalMediaControlObserver {
        override fun onTrackVideoStateUpdated(
            sourceId: String,
            sourceType: AgoraRteVideoSourceType,
            state: AgoraRteMediaSourceState
        ) {
            if(!isJoinSuccess){
                return
            }
            // With no local user, an empty id is looked up, so no streams are checked.
            getStreamsByUserId(localUser?.getLocalUserId() ?: "")?.forEach { streamInfo ->
                sceneInternalObservers.forEach {
                    it.onCheckMediaSourceState(sceneConfig.sceneId, streamInfo)
                }
            }
        }

        override fun onTrackAudioStateUpdated(
            sourceId: String,
            sourceType: AgoraRteAudioSourceType,
            state: AgoraRteMediaSourceState
        ) {
            if(!isJoinSuccess){
                return
            }
            getStreamsByUserId(localUser?.getLocalUserId() ?: "")?.forEach { streamInfo ->
                sceneInternalObservers.forEach {
                    it.onCheckMediaSourceState(sceneConfig.sceneId, streamInfo)
                }
            }
        }
    }

    /**
     * Kotlin runs property initialisers and init blocks in declaration order. This block sits
     * after all the listener objects so that it registers initialised instances. Moving it above
     * them would register nulls.
     */
    init {
        monitor?.addObserver(mMonitorObserver)
        rteEngine.getMediaControl().addInternalMediaControlObserver(internalMediaControlObserver)
        // This call creates the stream player at construction, before joinRtc gives it a channel
        // client.
        getStreamPlayer()?.addObserver(streamLayerObserver)
        handleSceneChannelMessage()
    }

    /**
     * Adding an observer that is already present does nothing, so it will not be notified twice.
     */
    override fun addSceneInternalObserver(observer: AgoraRteSceneInternalObserver) {
        if (!sceneInternalObservers.contains(observer)) {
            sceneInternalObservers.add(observer)
        }
    }

    override fun removeSceneInternalObserver(observer: AgoraRteSceneInternalObserver) {
        sceneInternalObservers.remove(observer)
    }

    override fun removeAllSceneInternalObservers() {
        sceneInternalObservers.clear()
    }

    /**
     * An empty id returns null without a lookup. Otherwise the user comes from the users map keyed
     * by user id.
     */
    override fun getUser(userId: String): AgoraRteUserInfo? {
        if (TextUtils.isEmpty(userId)) {
            return null
        }
        return getUsers()[userId]
    }

    override fun getAllUserCount(): Int {
        return dataSync.getAllUserCount()
    }

    override fun getUserCountByRole(role: AgoraRteRole): Int {
        return dataSync.getUserCountByRole(role)
    }

    /**
     * pageNo is always sent, while role and pageSize are added only when set. For example,
     * pageIndex 2 with no role or pageSize gives {"pageNo": "2"}. A success with null data does
     * not call the callback.
     */
    override fun fetchUserList(params: AgoraRteUserPageParams , callback: AgoraCallback<AgoraRteUserPageResponse>) {
        LogX.iAPICallParameters(TAG,"params:$params")
        val queryParams = hashMapOf<String, String>()
        params.userRole?.let { queryParams["role"] = it }
        queryParams["pageNo"] = "${params.pageIndex}"
        params.pageSize?.let { queryParams["pageSize"] = "${it}" }
        val call = AgoraRteRequestManager.getService(AgoraRteSceneService::class.java).fetchUserList(
            AgoraRteUtils.appId, config.sceneId, queryParams
        )
        AgoraRteRequestManager.exc(call, ErrorCodeModule.Rte_Scene, object : HttpCallback<HttpBaseRes<AgoraRteUserPageResponse>>() {
            override fun onSuccess(result: HttpBaseRes<AgoraRteUserPageResponse>?) {
                result?.data?.let { callback.onSuccess(it) }
            }

            override fun onError(httpCode: Int, code: Int, message: String?) {
                callback.onFailure(AgoraRteError(code, message ?: ""))
            }
        })
    }

    override fun getLocalUser(): AgoraRteLocalUser? = localUser

    /**
     * Created with the RTC client on the first call and reused after that. joinRtc later attaches
     * the channel client to it.
     */
    override fun getStreamPlayer(): AgoraRteStreamPlayerImpl? {
        if (streamPlayer == null) {
            streamPlayer = AgoraRteStreamPlayerImpl(rtcClient)
        }
        return streamPlayer
    }

    /**
     * Returns an empty string when the RTC engine is null.
     */
    override fun getCallId(): String{
        return  rtcClient.getRtcEngine()?.callId ?: ""
    }

    override fun getSessionId(): String {
        return rtmClient.getSessionId()
    }


    override fun getSyncTimestamp(): Long {
        return dataSync.getSyncTimestamp()
    }

    /**
     * Applies the per-stream update below to each stream of the local user. Nothing happens
     * without a local user id.
     */
    private fun updateChannelMediaOptionsEx(updateCamera: Boolean? = null, updateMic: Boolean? = null) {
        getLocalUser()?.getLocalUserId()?.let { localUserId ->
            getStreamsByUserId(localUserId)?.forEach {
                updateChannelMediaOptionsEx(it,updateCamera, updateMic)
            }
        }
    }

    /**
     * Only streams with connectorType NONE get a flag. A camera update on a camera source sets the
     * camera flag from hasCameraVideoStream. A mic update on a MIC source sets the mic flag to
     * whether audioState is Open. For example, updateMic true with audio Open passes null and
     * true. The channel client is called even when both flags stay null.
     */
    private fun updateChannelMediaOptionsEx(streamInfo: AgoraRteStreamInfo, updateCamera: Boolean?, updateMic: Boolean?) {
        var publishCameraTrack: Boolean? = null
        var publishMicrophoneTrack: Boolean? = null

        if(streamInfo.connectorType == AgoraRteRoomConnectorType.NONE){
            if (updateCamera == true && streamInfo.videoSourceType == AgoraRteVideoSourceType.CAMERA) {
                publishCameraTrack = streamInfo.hasCameraVideoStream()
            } else if (updateMic == true && streamInfo.audioSourceType == AgoraRteAudioSourceType.MIC) {
                publishMicrophoneTrack = streamInfo.audioSourceType == AgoraRteAudioSourceType.MIC && streamInfo.audioState == AgoraMediaState.Open
            }
        }
        rtcChannelClient?.updateChannelMediaOptionsEx(
            publishCameraTrack,
            publishMicrophoneTrack
        )
    }

    /**
     * Runs super.release first, then detaches the scene, monitor, internal, media-control and
     * player observers, clears the join flag and stops background sync. It does not leave either
     * channel; leave does that before calling release.
     */
    override fun release(callback: FcrCallback<Any>?) {
        super.release(callback)
        LogX.iAPICallParameters(TAG,"callback:$callback")
        removeObserver(sceneObserver)
        monitor?.removeObserver(mMonitorObserver)
        removeAllSceneInternalObservers()
        isJoinSuccess = false
        onlineSynchronizer?.stop()
        connectionSynchronizer.stop()
        synDeviceStateManager.cancelHttpCall()
        rteEngine.getMediaControl().removeInternalMediaControlObserver(internalMediaControlObserver)
        getStreamPlayer()?.removeObserver(streamLayerObserver)
    }

    /**
     * The join flag is cleared first, so events arriving during teardown hit the isJoinSuccess
     * checks. Cancelling the job stops a join that is still running. The test-camera listener is
     * replaced with a no-op, and the scene is removed from AgoraUserAndStreamManager. RTM is left,
     * RTC is left and released, and release finishes the teardown. The monitor observer calls this
     * on ABORTED.
     */
    override fun leave() {
        LogX.iAPICallParameters(TAG,"leave scene , sceneId:${sceneId}")
        isJoinSuccess = false
        onlineSynchronizer?.stop()
        job.cancel()
        try {
            NetworkMonitor.unregisterNetConnChangedReceiver(rteEngine.context)
        } catch (e: Exception) {
        }
        NetworkMonitor.removeNetConnChangedListener(netConnChangedListener)
        rteEngine.getMediaControl().getCameraVideoTrack().removeObserver(cameraTrackObserver)
        rteEngine.getMediaControl().getMicrophoneAudioTrack().removeObserver(micTrackObserver)
        rtmClient.removeObserver(rtmClientObserver)
        rtcChannelClient?.removeObserver(channelObserver)
        rtcClient.onTestCameraListener = { _, _ -> }
        AgoraUserAndStreamManager.remove(sceneId)
        rtmChannelClient?.leave()
        rtcChannelClient?.leave()
        rtcChannelClient?.release()
        release()
    }


    /**
     * A null access-point config counts as a detection failure. Otherwise the config is applied to
     * the RTC client before join resumes.
     */
    private fun apDetectSetAccessPointConfig(rtcClient: AbsAgoraRtcClient, continuation: Continuation<Unit>, rtcAccessPointConfig: AgoraRtcAccessPointConfig?) {
        if (rtcAccessPointConfig == null){
            apDetectFailure(continuation)
        } else {
            rtcClient.setAccessPointConfig(rtcAccessPointConfig)
            continuation.resume(Unit)
        }
    }

    /**
     * Builds the code from the RTE client service, the ap-detect module and AP_DETECT_FAILED.
     * Resuming with the exception makes join's handler report that code.
     */
    private fun apDetectFailure(continuation: Continuation<Unit>) {
        val errCode = ErrorCodeManager.getCode(
            ErrorCodeService.Rte_Client, ErrorCodeModule.Rte_ApDetect,
            ErrorCode.AP_DETECT_FAILED.value
        )

        continuation.resumeWithException(
            AgoraRteSceneException(
                errCode,
                "domain: RTE-CLIENT, info: ap detect error"
            )
        )
    }

    /**
     * Carries a numeric code to join's exception handler. Any other Throwable reaching that
     * handler is reported as -1.
     */
    private class AgoraRteSceneException(val code: Int, val msg:String): Throwable(msg)

}
