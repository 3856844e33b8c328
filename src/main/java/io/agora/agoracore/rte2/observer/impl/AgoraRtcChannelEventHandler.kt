/*
 * Turns RTC engine callbacks for one channel into calls on a set of channel observers, tagged with
 * the channelId and, for local stats, the streamId given at construction. It also keeps a per-uid
 * cache of remote video frame state. onFirstRemoteVideoFrame and onRemoteVideoStateChanged write
 * that cache, getFirstRemoteVideoFrame reads it, and a uid asked for before it reaches state 2 is
 * parked in a waiting set. Snapshot callbacks are registered by file path and used once by
 * onSnapshotTaken. Join results reach the optional join listener either from onJoinChannelSuccess
 * or from a join-failed connection change.
 */
package io.agora.agoracore.rte2.observer.impl

import io.agora.agoracore.rte2.code.ErrorCodeManager
import io.agora.agoracore.rte2.code.ErrorCodeModule
import io.agora.agoracore.rte2.code.ErrorCodeService
import io.agora.agoracore.rte2.internal.api.AgoraRemoteRenderListener
import io.agora.agoracore.rte2.internal.bean.AgoraRtcConnectionState
import io.agora.agoracore.rte2.internal.bean.AgoraRtcNetworkStats
import io.agora.agoracore.rte2.internal.bean.AgoraRtcSnapshotInfo
import io.agora.agoracore.rte2.internal.utils.AgoraRteEngineUtils
import io.agora.agoracore.rte2.observer.AgoraRtcChannelClientObserver
import io.agora.agoracore.rte2.observer.IAgoraRtcChannelEventHandler
import io.agora.agoracore.rte2.pub.bean.AgoraRteLocalAudioStats
import io.agora.agoracore.rte2.pub.bean.AgoraRteLocalVideoStats
import io.agora.agoracore.rte2.pub.bean.AgoraRteRemoteAudioStats
import io.agora.agoracore.rte2.pub.bean.AgoraRteRemoteVideoStats
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamMessage
import io.agora.agoracore.rte2.pub.bean.AgoraSize
import io.agora.agoracore.rte2.pub.bean.AgoraVideoFrame
import io.agora.agoracore.rte2.utils.AgoraRteUtils
import io.agora.agoracore.rte2.utils.LogX
import io.agora.core.common.error.AgoraRteError
import io.agora.core.common.obs.AbsAgoraObserver
import io.agora.core.common.obs.AgoraCallback
import io.agora.core.common.utils.CoroutinesHelper
import io.agora.rtc2.ClientRoleOptions
import io.agora.rtc2.Constants
import io.agora.rtc2.Constants.VideoSourceType
import io.agora.rtc2.IRtcEngineEventHandler.AudioVolumeInfo
import io.agora.rtc2.IRtcEngineEventHandler.LocalAudioStats
import io.agora.rtc2.IRtcEngineEventHandler.LocalVideoStats
import io.agora.rtc2.IRtcEngineEventHandler.RemoteAudioStats
import io.agora.rtc2.IRtcEngineEventHandler.RemoteVideoStats
import io.agora.rtc2.IRtcEngineEventHandler.RtcStats
import io.agora.rtc2.RtcEngine
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.math.abs

/**
 * list is the observer set most callbacks fan out to. When the optional join or volume lambdas are
 * null, join results and volume reports go only to logs or to super.
 */
class AgoraRtcChannelEventHandler(var list: AbsAgoraObserver<AgoraRtcChannelClientObserver>,
                                  val onRenderListener: AgoraRemoteRenderListener,
                                  val channelId: String,
                                  val streamId: String,
                                  private val onJoinChannelListener: ((Boolean, String, AgoraRteError) -> Unit)? = null,
                                  private val onAudioVolumeIndication: ((speakers: Array<AudioVolumeInfo>?, totalVolume: Int) -> Unit)? = null
)
    : IAgoraRtcChannelEventHandler() {
    val TAG = "AgoraRtcChannelEventHandler"

    /**
     * These are the fallback size for a uid with no cached frame. A render callback for such a uid
     * then reports 360x640 instead of a decoded size.
     */
    private val defaultWidth = 360
    private val defaultHeight = 640

    /**
     * Keyed by uid string. Entries come from onFirstRemoteVideoFrame with the real size and state
     * 2, or from onRemoteVideoStateChanged with the default size and the reported state. They are
     * dropped when the uid joins or goes offline.
     */
    private val remoteVideoFrame = ConcurrentHashMap<String, AgoraVideoFrame>()
    /**
     * Keyed by snapshot file path. onSnapshotTaken removes the entry it answers, so each callback
     * fires at most once, and cleanupSnapshotListener discards pending callbacks without calling
     * them.
     */
    private var onSnapshotListener = ConcurrentHashMap<String, AgoraCallback<AgoraRtcSnapshotInfo>>()
    private val waitingFirstRemoteVideoFrameCallUidList = CopyOnWriteArraySet<String>() //主动获取远端第一帧但当时尚未解码的 uid 列表

    /**
     * Only onStreamMessage checks this flag.
     */
    private var isPaused = false

    override fun onAudioVolumeIndication(
            speakers: Array<AudioVolumeInfo>?,
            totalVolume: Int
    ) {
        super.onAudioVolumeIndication(speakers, totalVolume)
        // The lambda runs later on the main thread, so it sees the same speakers array reference
        // after this method has returned.
        CoroutinesHelper.runMainThread {
            onAudioVolumeIndication?.invoke(speakers, totalVolume)
        }
    }

    /**
     * Returns the cached frame only when its state is 2. Otherwise it records the uid as waiting.
     * Example: if uid "7" is cached with state 1, the call returns null and adds "7"; a later
     * onFirstRemoteVideoFrame for 7 stores state 2 and clears it, so the next call returns the
     * frame.
     */
    override fun getFirstRemoteVideoFrame(uid: String): AgoraVideoFrame? {
        val videoFrame = remoteVideoFrame[uid]
        if (videoFrame != null && videoFrame.state == 2) {
            waitingFirstRemoteVideoFrameCallUidList.remove(uid)
            return videoFrame
        } else {
            waitingFirstRemoteVideoFrameCallUidList.add(uid)
        }
        return null
    }

    override fun onError(err: Int) {
        super.onError(err)
        //添加post处理，保证回调均在主线程处理
        CoroutinesHelper.runMainThread {
            list.forEachObserver {
                it.onChannelErrorOccurred(channelId, err, RtcEngine.getErrorDescription(err))
            }
        }
        // This log runs at once on the calling thread, so it normally comes before the posted
        // observer calls. It takes its description from AgoraRteEngineUtils, while observers get
        // RtcEngine's.
        LogX.e(
                TAG,
                "onChannelError->channel:" + channelId + ", err->" + err + ", errStr = " + AgoraRteEngineUtils.getErrorDescription(
                        err
                )
        )
    }

    override fun onRtcStats(stats: RtcStats?) {
        super.onRtcStats(stats)
        // Null stats are ignored. Each observer gets two calls per report: a reduced network
        // summary of tx/rx bitrate, loss rate and gateway RTT, then the raw RtcStats. Unlike
        // onError, these calls are not posted to the main thread.
        stats?.let { rtcStats ->
            list.forEachObserver {
                it.onNetworkStatsUpdated(
                        AgoraRtcNetworkStats(
                                rtcStats.txKBitRate,
                                rtcStats.rxKBitRate,
                                rtcStats.txPacketLossRate,
                                rtcStats.rxPacketLossRate,
                                rtcStats.gatewayRtt
                        ),
                        channelId
                )
                it.onChannelStats(channelId, rtcStats)
            }
        }
    }

    override fun onLocalAudioStats(stats: LocalAudioStats?) {
        super.onLocalAudioStats(stats)
        stats?.let { statsValue ->
            list.forEachObserver {
                // The channelId and streamId come from the constructor, not from the stats object.
                it.onLocalAudioStatsUpdated(
                        channelId,
                        streamId,
                        AgoraRteLocalAudioStats(
                                statsValue.sentBitrate,
                                statsValue.txPacketLossRate,
                                statsValue.sentSampleRate,
                                statsValue.numChannels
                        )
                )
            }
        }
    }

    override fun onLocalVideoStats(
            source: VideoSourceType?,
            stats: LocalVideoStats?
    ) {
        // source is not read, so every local video source is reported under the same streamId. The
        // encoded frame width and height are packed into an AgoraSize.
        stats?.let { statsValue ->
            list.forEachObserver {
                it.onLocalVideoStatsUpdated(
                        channelId,
                        streamId,
                        AgoraRteLocalVideoStats(
                                statsValue.sentBitrate,
                                statsValue.sentFrameRate,
                                statsValue.txPacketLossRate,
                                AgoraSize(statsValue.encodedFrameWidth, statsValue.encodedFrameHeight),
                                statsValue.captureFrameRate,
                                statsValue.encodedBitrate
                        )
                )
            }
        }
    }

    override fun onRemoteAudioStats(stats: RemoteAudioStats?) {
        stats?.let { statsValue ->
            list.forEachObserver {
                // The Int uid is turned into a string to match the string uid keys used in the
                // rest of this handler.
                it.onRemoteAudioStatsUpdated(
                        channelId,
                        statsValue.uid.toString(),
                        AgoraRteRemoteAudioStats(
                                statsValue.receivedBitrate,
                                statsValue.receivedSampleRate,
                                statsValue.numChannels
                        )
                )
            }
        }
    }

    fun onVideoSizeChanged(
            source: VideoSourceType?,
            uid: Int,
            width: Int,
            height: Int,
            rotation: Int
    ) {
        // source and rotation are dropped, and unlike the other observer events this one carries
        // no channelId.
        list.forEachObserver {
            it.onVideoStreamSizeChanged(uid.toString(), width, height)
        }
    }

    override fun onRemoteVideoStats(stats: RemoteVideoStats?) {
        stats?.let { statsValue ->
            list.forEachObserver {
                it.onRemoteVideoStatsUpdated(
                        channelId,
                        statsValue.uid.toString(),
                        AgoraRteRemoteVideoStats(
                                statsValue.receivedBitrate,
                                AgoraSize(
                                        statsValue.width,
                                        statsValue.height
                                ),
                                statsValue.decoderOutputFrameRate
                        )
                )
            }
        }
    }

    override fun onNetworkQuality(
            uid: Int,
            txQuality: Int,
            rxQuality: Int
    ) {
        super.onNetworkQuality(uid, txQuality, rxQuality)
        // The tx and rx quality values pass through unchanged.
        list.forEachObserver { it.onNetworkQualityUpdated(uid.toString(), txQuality, rxQuality, channelId) }
    }

    override fun onClientRoleChanged(
            oldRole: Int,
            newRole: Int,
            newRoleOptions: ClientRoleOptions
    ) {
        super.onClientRoleChanged(oldRole, newRole, newRoleOptions)
        // Of the options, only audienceLatencyLevel is logged. Observers receive just the old and
        // new role ints.
        LogX.i(
                TAG,
                "onClientRoleChanged->channel:" + channelId + ", oldRole:" + oldRole + ", newRole:" + newRole + ", newRoleOptions:" + newRoleOptions.audienceLatencyLevel
        )
        list.forEachObserver {
            it.onClientRoleChanged(channelId, oldRole, newRole)
        }
    }

    override fun onRejoinChannelSuccess(
            channel: String?,
            uid: Int,
            elapsed: Int
    ) {
        super.onRejoinChannelSuccess(channel, uid, elapsed)
        // A rejoin is only logged. Neither observers nor the join listener hear of it.
        LogX.w(
                TAG,
                "onRejoinChannelSuccess->channel = " + channel + ", uid:" + uid + ", elapsed:" + elapsed
        )
    }

    override fun onJoinChannelSuccess(
            channel: String,
            uid: Int,
            elapsed: Int
    ) {
        super.onJoinChannelSuccess(channel, uid, elapsed)
        LogX.i(
                TAG,
                "onJoinChannelSuccess->channel = " + channel + ", uid:" + uid + ", elapsed:" + elapsed
        )
        // Success carries the channel name reported by the engine and error code 0. Observers
        // learn of connection changes through onConnectionStateChanged, not here.
        onJoinChannelListener?.invoke(true, channel, AgoraRteError(0, "join channel success"))
    }

    override fun onConnectionStateChanged(
            state: Int,
            reason: Int
    ) {
        super.onConnectionStateChanged(state, reason)
        LogX.i(
                TAG,
                "onConnectionStateChanged->channel = " + channelId + ", state->" + state + ", reason=" + reason
        )
        // Only the join-failed reason reaches the join listener. Reason 1 is only logged, and
        // every other reason does nothing in this block.
        when (reason) {
            1 -> {
                LogX.i(TAG, "onConnectionStateChanged -> join channel success")
            }
            Constants.CONNECTION_CHANGED_JOIN_FAILED -> {
                LogX.e(TAG, "onConnectionStateChanged -> join channel error")
                // The error code comes from abs(reason) under the RTC_SDK service and Rte_Scene
                // module. The failure is reported with an empty channel name.
                val code = ErrorCodeManager.getCode(
                        ErrorCodeService.RTC_SDK,
                        ErrorCodeModule.Rte_Scene,
                        abs(reason)
                )
                onJoinChannelListener?.invoke(
                        false,
                        "",
                        AgoraRteError(code, "join channel error")
                )
            }
            else -> {

            }
        }

        // State 5 (failed) only adds a warning. Observers are still notified below, as for every
        // other state.
        if (state == 5) {
            LogX.w(
                    TAG,
                    "rtc onConnectionStateChanged->channel = " + channelId + ", CONNECTION_STATE_FAILED"
            )
        }
        // This runs for every state and reason, after the join listener has been told of any
        // failure.
        list.forEachObserver {
            it.onConnectionStateUpdated(channelId,
                    AgoraRtcConnectionState.from(state))
        }
    }

    override fun onUserJoined(
            uid: Int,
            elapsed: Int
    ) {
        super.onUserJoined(uid, elapsed)
        // Dropping the cached frame means a returning uid does not inherit state 2.
        // getFirstRemoteVideoFrame returns null for it until a new first frame arrives.
        remoteVideoFrame.remove(uid.toString())
        list.forEachObserver {
            it.onRemoteStreamJoined(uid.toString(), channelId)
        }
    }

    override fun onUserOffline(
            uid: Int,
            reason: Int
    ) {
        super.onUserOffline(uid, reason)
        // The cache is cleared here for the same reason as in onUserJoined, before observers learn
        // the stream left.
        remoteVideoFrame.remove(uid.toString())
        list.forEachObserver {
            it.onRemoteStreamLeft(uid.toString(), channelId)
        }
    }

    override fun onUserMuteAudio(
            uid: Int,
            muted: Boolean
    ) {
        super.onUserMuteAudio(uid, muted)
        // Mute changes are only logged and are not forwarded to observers.
        LogX.i(TAG, "onUserMuteAudio->channel:" + channelId + ", uid:" + uid + ", muted:" + muted)
    }

    override fun onUserMuteVideo(
            uid: Int,
            muted: Boolean
    ) {
        super.onUserMuteVideo(uid, muted)
        LogX.i(TAG, "onUserMuteVideo->channel:" + channelId + ", uid:" + uid + ", muted:" + muted)
    }

    override fun onFirstRemoteVideoFrame(
            uid: Int,
            width: Int,
            height: Int,
            elapsed: Int
    ) {
        super.onFirstRemoteVideoFrame(uid, width, height, elapsed)
        LogX.i(TAG, "onFirstRemoteVideoFrame uid:" + uid + " width:" + width + " height:" + height)
        // This overwrites any default-size entry left by onRemoteVideoStateChanged, so later
        // lookups see the decoded width and height with state 2.
        remoteVideoFrame[uid.toString()] =
            AgoraVideoFrame(
                uid,
                width,
                height,
                2
            )
        waitingFirstRemoteVideoFrameCallUidList.remove(uid.toString())
        // The render listener is notified on the main thread, after the cache and the waiting set
        // are already updated.
        CoroutinesHelper.runMainThread {
            onRenderListener.onFirstRemoteVideoFrameRendered(
                uid.toString(),
                width,
                height
            )
        }
    }

    override fun onRemoteVideoStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int) {
        super.onRemoteVideoStateChanged(uid, state, reason, elapsed)
        // Logging here depends on a global switch in AgoraRteUtils.
        if (AgoraRteUtils.isShowRemoteVideoStateChangedLog) {
            LogX.i(
                    TAG,
                    "onRemoteVideoStateChanged->channel:" + channelId + ", uid:" + uid + ", state:" + state + ", reason:" + reason + ", elapsed:" + elapsed
            )
   
        }

        var videoFrame = remoteVideoFrame[uid.toString()]
        // An unknown uid gets a new entry with the default size and the reported state, with no
        // filtering. Example: if the first event for uid 9 is state 2, a 360x640 frame is stored
        // and the render listener is told 360x640.
        if (videoFrame == null) {
            videoFrame = AgoraVideoFrame(uid, defaultWidth, defaultHeight, state)
            remoteVideoFrame[uid.toString()] = videoFrame
        } else {
            // Once a frame holds state 2, only states 0 or 4 may replace it. Any other state,
            // including a repeated 2, returns here before the waiting set is touched. Example:
            // cached 2 then new 1 is ignored; new 0 is stored, so getFirstRemoteVideoFrame returns
            // null afterward.
            if (videoFrame.state == 2) {
                if (state == 0 ||
                        state == 4) {
                    //can update state
                } else {
                    if (AgoraRteUtils.isShowRemoteVideoStateChangedLog) {
                        LogX.w(
                                TAG,
                                "onRemoteVideoStateChanged-> ignore uid:" + uid + ", state:" + state + ", reason:" + reason + ", elapsed:" + elapsed
                        )
                    }
                    //忽略其他状态回调，除非回调状态 0 或 4
                    return
                }
            }

            videoFrame.state = state
        }
        //如果本地主动获取了远端第一帧，刚好onRemoteVideoStateChanged也返回了onFirstRemoteVideoFrame，那么依然回调onFirstRemoteVideoFrameRendered
        val isRemove = waitingFirstRemoteVideoFrameCallUidList.remove(uid.toString())
        // Any event that gets this far removes the uid from the waiting set. The listener fires
        // for every state-2 event that passed the filter, whether or not the uid was waiting,
        // using the cached frame's size.
        if (state == 2 || (isRemove && state == 2)) {
            LogX.i(TAG, "onRemoteVideoStateChanged onFirstRemoteVideoFrame uid:" + uid)
            CoroutinesHelper.runMainThread {
                // videoFrame is non-null here because both branches above assign it.
                onRenderListener.onFirstRemoteVideoFrameRendered(
                    uid.toString(),
                    videoFrame!!.width,
                    videoFrame!!.height
                )
            }
        }
    }

    override fun addSnapshotListener(path: String, callback: AgoraCallback<AgoraRtcSnapshotInfo>) {
        // A second callback for the same path replaces the first, and the first then never fires.
        onSnapshotListener[path] = callback
    }

    override fun cleanupSnapshotListener() {
        onSnapshotListener.clear()
    }

    override fun resume() {
        isPaused = false
    }

    override fun pause() {
        // While paused, incoming stream messages are dropped, not queued.
        isPaused = true
    }

    override fun onSnapshotTaken(
            uid: Int,
            filePath: String?,
            width: Int,
            height: Int,
            errCode: Int
    ) {
        super.onSnapshotTaken(uid, filePath, width, height, errCode)
        LogX.i(TAG, "takeSnapshot result:" + errCode + " filePath=" + filePath)
        // The lookup uses the string form of filePath, so a null path looks up the key "null". If
        // no callback is found, the result is only logged.
        val callback = onSnapshotListener.remove(filePath.toString())
        if (errCode == 0) {
            val info = AgoraRtcSnapshotInfo()
            info.channelId = channelId
            info.streamUuid = uid.toString()
            info.filePath = filePath
            info.width = width
            info.height = height
            callback?.onSuccess(info)
        } else {
            // A negative errCode is made positive before mapping; for example, -1 is passed as 1
            // under the same service and module used for join failures.
            val code = ErrorCodeManager.getCode(
                    ErrorCodeService.RTC_SDK,
                    ErrorCodeModule.Rte_Scene,
                    abs(errCode)
            )
            callback?.onFailure(
                    AgoraRteError(
                            code,
                            "takeSnapshot error"
                    )
            )
        }
    }

    override fun onRemoteAudioStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int) {
        // This only delegates; remote audio state is not forwarded to observers.
        super.onRemoteAudioStateChanged(uid, state, reason, elapsed)
    }

    fun onStreamMessage(uid: Int, streamId: Int, data: ByteArray?) {
        // The Int streamId parameter hides the constructor property of the same name, and here it
        // is only logged. The log line comes before the pause check, so dropped messages are still
        // recorded.
        LogX.i(TAG, "onStreamMessage   uid:" + uid + " streamId:" + streamId)
        if (isPaused) {
            return
        }
        //给上层回调
        list.forEachObserver {
            // Observers get the sender uid as a string and the raw data, which may be null.
            it.onStreamMessageReceived(channelId,
                    AgoraRteStreamMessage(uid.toString(), data))
        }
    }
}
