/*
 * Wraps one RTM channel subscription behind callback and suspend join calls and a leave call. The
 * callback join launches a main-thread coroutine that subscribes and waits up to 15 seconds. The
 * SDK result resumes that wait and is passed on to the caller. A timeout, or a cancel coming from
 * leave, runs a handler that unsubscribes and reports a cancel error. The suspend join turns the
 * callback into a nullable error return. join and leave share the joinJob and isLeave fields, so
 * leave cancels any pending join before deciding whether to unsubscribe.
 */
package io.agora.agoracore.rte2.internal

import io.agora.agoracore.rte2.code.ErrorCodeManager
import io.agora.agoracore.rte2.code.ErrorCodeModule
import io.agora.agoracore.rte2.code.ErrorCodeService
import io.agora.agoracore.rte2.internal.api.IAgoraRtmChannelClient
import io.agora.agoracore.rte2.utils.LogX
import io.agora.core.common.error.AgoraRteError
import io.agora.core.common.obs.AgoraCallback
import io.agora.rtm.ErrorInfo
import io.agora.rtm.ResultCallback
import io.agora.rtm.RtmClient
import io.agora.rtm.RtmConstants
import io.agora.rtm.SubscribeOptions
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

/**
 * rtmChannelId and rtmClient are public vars, so every later subscribe, unsubscribe and
 * getChannelId call uses whatever values they hold at call time.
 */
class AgoraRtmChannelClient(
    var rtmChannelId: String,
    var rtmClient: RtmClient
) : IAgoraRtmChannelClient{
    private val TAG: String = "AgoraRtmClient"
    /**
     * Set false after a join succeeds, including the duplicate-subscription case, and true only
     * after an unsubscribe succeeds; leave reads it to skip sending an unsubscribe.
     */
    private var isLeave: Boolean = false
    /**
     * SupervisorJob keeps one failed join coroutine from cancelling the whole scope, and
     * Dispatchers.Main runs each join body on the main thread.
     */
    private val internalCoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Holds only the most recent join; a second join call overwrites it, so leave cancels just
     * that one.
     */
    private var joinJob: Job? = null

    override fun join(callback: AgoraCallback<Unit>) {
        joinJob = internalCoroutineScope.launch {
            // After 15000 ms withTimeout cancels the inner wait with a
            // TimeoutCancellationException, which is a CancellationException, so the launched
            // coroutine ends as cancelled instead of failing the scope.
            withTimeout(15000L) {
                suspendCancellableCoroutine { continuation ->
                    LogX.i(TAG, "join rtm : $rtmChannelId")
                    rtmClient.subscribe(rtmChannelId, SubscribeOptions(), object : ResultCallback<Void> {
                        override fun onSuccess(responseInfo: Void?) {
                            // The isActive guard makes an SDK answer count only while the wait is
                            // live. For example, a reply arriving at 16 s is dropped because the
                            // caller has already received the timeout failure.
                            if (continuation.isActive) {
                                // Resuming before notifying ends the wait, so the timeout can no
                                // longer fire after the caller has been told of success.
                                continuation.resume(Unit)
                                isLeave = false
                                callback.onSuccess(Unit)
                            }
                        }

                        override fun onFailure(errorInfo: ErrorInfo?) {
                            if (continuation.isActive) {
                                continuation.resume(Unit)
                                // An already subscribed channel counts as a successful join
                                if (errorInfo?.errorCode == RtmConstants.RtmErrorCode.DUPLICATE_OPERATION) {
                                    LogX.w(TAG, "rtm already logged in")
                                    isLeave = false
                                    callback.onSuccess(Unit)
                                } else {
                                    LogX.e(TAG, "rtm login error: ${errorInfo?.errorReason} || code = ${errorInfo?.errorCode}")
                                    // The error code is built from the SDK's own code under the
                                    // Rte_Scene module, and a null reason becomes an empty
                                    // message.
                                    callback.onFailure(
                                        AgoraRteError(
                                            ErrorCodeManager.getCode(ErrorCodeService.RTM_SDK, ErrorCodeModule.Rte_Scene, RtmConstants.RtmErrorCode.getValue(errorInfo?.errorCode)),
                                            errorInfo?.errorReason ?: ""
                                        )
                                    )
                                }
                            }
                        }
                    })
                    // On timeout or cancellation, undo the pending subscription
                    continuation.invokeOnCancellation { cause ->
                        if (cause is TimeoutCancellationException || cause is CancellationException) {
                            rtmClient.unsubscribe(rtmChannelId, object : ResultCallback<Void> {
                                override fun onSuccess(responseInfo: Void?) {
                                    // Marking the channel left here lets a later leave call skip
                                    // its own unsubscribe.
                                    isLeave = true
                                    LogX.i(TAG, "leave rtm channel success, id = $rtmChannelId, cause:$cause")
                                }

                                override fun onFailure(errorInfo: ErrorInfo?) {
                                    LogX.e(TAG, "leave rtm channel fail: ${errorInfo?.errorReason}, code = ${errorInfo?.errorCode} cause:$cause")
                                }
                            })
                        }
                        // A timeout and a plain cancellation, such as the one from leave(), both
                        // report failure to the callback, so a waiting join always ends.
                        if (cause is TimeoutCancellationException) {
                            // Both cancel paths use the Rte_Engine module with the
                            // CHANNEL_JOIN_CANCELED code and differ only in their message.
                            callback.onFailure(
                                AgoraRteError(
                                    ErrorCodeManager.getCode(ErrorCodeService.RTM_SDK, ErrorCodeModule.Rte_Engine, RtmConstants.RtmErrorCode.getValue(RtmConstants.RtmErrorCode.CHANNEL_JOIN_CANCELED)),
                                    "join channel timeout!"
                                )
                            )
                        } else {
                            LogX.w(TAG, "cause : $cause")
                            callback.onFailure(
                                AgoraRteError(
                                    ErrorCodeManager.getCode(ErrorCodeService.RTM_SDK, ErrorCodeModule.Rte_Engine, RtmConstants.RtmErrorCode.getValue(RtmConstants.RtmErrorCode.CHANNEL_JOIN_CANCELED)),
                                    "join channel canceled"
                                )
                            )
                        }
                    }

                }
            }
        }
    }

    override suspend fun join(): AgoraRteError? {
        // Suspends until the callback join reports. null means joined or already subscribed, while
        // a non-null value carries the error, including the timeout and cancel errors.
        return suspendCancellableCoroutine { continuation ->
            join(object : AgoraCallback<Unit> {
                override fun onSuccess(res: Unit?) {
                    continuation.resume(null)
                }

                override fun onFailure(error: AgoraRteError) {
                    continuation.resume(error)
                }
            })
        }
    }

    override fun leave(callback: AgoraCallback<Unit>?) {
        // Cancelling first fires the pending join's cancellation handler, so a join still waiting
        // reports its cancel error before leave goes on.
        joinJob?.cancel(CancellationException("rtm channel client leave"))
        // When an earlier unsubscribe already succeeded, nothing further is sent to the SDK here.
        if (isLeave) return
        LogX.iAPICallMessage(TAG, "leave rtm channelId : $rtmChannelId")
        rtmClient.unsubscribe(rtmChannelId, object : ResultCallback<Void> {
            override fun onSuccess(responseInfo: Void?) {
                // Recording the left state lets repeated leave calls stop at the isLeave check.
                isLeave = true
                LogX.i(TAG, "leave rtm channel success, id = $rtmChannelId")
                callback?.onSuccess(Unit)
            }

            override fun onFailure(errorInfo: ErrorInfo?) {
                LogX.e(TAG, "leave rtm channel fail: ${errorInfo?.errorReason}, code = ${errorInfo?.errorCode}")
                // The failure code mirrors the join failure path: the SDK code is placed under the
                // Rte_Scene module.
                callback?.onFailure(
                    AgoraRteError(
                        ErrorCodeManager.getCode(ErrorCodeService.RTM_SDK, ErrorCodeModule.Rte_Scene, RtmConstants.RtmErrorCode.getValue(errorInfo?.errorCode)),
                        errorInfo?.errorReason ?: ""
                    )
                )
            }
        })
    }

    /**
     * Returns the current value of the mutable rtmChannelId field.
     */
    override fun getChannelId(): String {
        return rtmChannelId
    }
}
