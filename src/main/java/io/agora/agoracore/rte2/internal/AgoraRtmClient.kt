/*
 * Wraps one RTM SDK client for the engine: init only stores settings, and the SDK client is built
 * lazily on the first login from those settings and any cached parameters. Login runs as a
 * coroutine on the main dispatcher, bounded by a 15 second timeout, and turns SDK callbacks into
 * AgoraCallback results and mapped AgoraRteError codes. SDK events reach this client's observers
 * through rtmClientListener, and rtmClientObserver relays messages and token expiry to
 * engineListener's observers. It also drives a disconnect countdown that logs out and reports
 * ABORTED. init must come before login, and createChannelClient and sendPeerMessage use rtmClient,
 * which exists only once login has run.
 */
package io.agora.agoracore.rte2.internal

import io.agora.agoracore.rte2.cmd.AgoraCMDId
import io.agora.agoracore.rte2.cmd.AgoraMessageSyncController
import io.agora.agoracore.rte2.code.ErrorCodeManager
import io.agora.agoracore.rte2.code.ErrorCodeModule
import io.agora.agoracore.rte2.code.ErrorCodeService
import io.agora.agoracore.rte2.internal.api.AbsAgoraRtmClient
import io.agora.agoracore.rte2.internal.bean.AgoraRteConnectionState
import io.agora.agoracore.rte2.internal.bean.AgoraRteMessage
import io.agora.agoracore.rte2.internal.utils.AgoraCountDownHelper
import io.agora.agoracore.rte2.observer.AgoraRteEngineObserver
import io.agora.agoracore.rte2.observer.AgoraRtmClientObserver
import io.agora.agoracore.rte2.observer.impl.AgoraRtmClientListener
import io.agora.agoracore.rte2.pub.bean.AgoraRegionManager
import io.agora.agoracore.rte2.utils.AgoraRteConstants
import io.agora.agoracore.rte2.utils.LogX
import io.agora.core.common.error.AgoraRteError
import io.agora.core.common.http.bean.FcrRegion
import io.agora.core.common.obs.AbsAgoraObserver
import io.agora.core.common.obs.AgoraCallback
import io.agora.core.common.obs.FcrCallback
import io.agora.core.common.utils.GsonUtil
import io.agora.rtm.ErrorInfo
import io.agora.rtm.PublishOptions
import io.agora.rtm.ResultCallback
import io.agora.rtm.RtmClient
import io.agora.rtm.RtmConfig
import io.agora.rtm.RtmConstants
import io.agora.rtm.RtmConstants.RtmErrorCode
import io.agora.rtm.RtmConstants.RtmProxyType
import io.agora.rtm.RtmConstants.RtmServiceType
import io.agora.rtm.RtmLogConfig
import io.agora.rtm.RtmPrivateConfig
import io.agora.rtm.RtmProxyConfig

import java.io.File
import java.util.EnumSet
import java.util.concurrent.CancellationException

import kotlin.coroutines.resume
import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

/**
 * engineListener's observers receive the forwarded channel messages, peer messages and
 * token-expiry events, and rtmLogFileSize becomes the SDK log config's fileSize.
 */
class AgoraRtmClient(
    var engineListener: AbsAgoraObserver<AgoraRteEngineObserver>,
    val rtmLogFileSize: Int
) : AbsAgoraRtmClient() {

    private val TAG = "AgoraRtmClient"

    // rtm 是否登录成功
    private var rtmLoginSuccess = false

    /**
     * Registered with the SDK as its event listener; addObserver copies this client's observer
     * list into it, so SDK events fan out to every observer added here.
     */
    private var rtmClientListener = AgoraRtmClientListener()
    private lateinit var logConfig: RtmLogConfig
    /**
     * Assigned only in initRtmClient and never replaced, so each instance talks to a single SDK
     * client built with the settings present at its first login.
     */
    lateinit var rtmClient: RtmClient
        private set

    private var appId: String = ""
    private var userId: String = ""
    private var logFileDir: String = ""
    /**
     * A non-empty list switches the SDK to private access-point hosts in initRtmClient.
     */
    private var ipList = arrayListOf<String>()
    private var region: FcrRegion = FcrRegion.CN

    /**
     * Holds parameters passed to setParameters before rtmClient exists; initRtmClient applies them
     * once the client is created.
     */
    private var parameters = listOf<String>()
    private var domainLimit = false

    private var cloudProxy = false

    /**
     * SupervisorJob keeps a failed or timed-out login from cancelling the scope, so later logins
     * can still launch in it.
     */
    private val internalCoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Refers to the latest login only; logout and release cancel it, and a second login overwrites
     * the reference without cancelling the earlier job.
     */
    private var loginJob: Job? = null

    // RTM SDK接口回调
    val rtmClientObserver: AgoraRtmClientObserver = object : AgoraRtmClientObserver {
        // Hands each observer the message first and the channel id second, the reverse of this
        // callback's own parameter order.
        override fun onChannelMessageReceived(channelId: String, message: String) {
            LogX.i(TAG, "rtm onChannelMessageReceived state=${channelId}, reason=${message}")
            engineListener.forEachObserver {
                it.onChannelMessageReceived(message, channelId)
            }
        }

        override fun onPeerMessageReceived(userId: String, message: String) {
            super.onPeerMessageReceived(userId, message)
            // The parser delivers each parsed message through the lambda, and each one is
            // forwarded to every engine observer.
            AgoraMessageSyncController.parseChannelPeerMessage(userId, message) { rteMessage->
                LogX.i(TAG,"onPeerMessageReceived userId:$userId, info:$rteMessage ")
                engineListener.forEachObserver {
                    it.onPeerMessageReceived(rteMessage)
                }
            }
        }

        override fun onConnectionStateUpdated(state: AgoraRteConnectionState) {
            LogX.i(TAG, "AgoraRtmClient onConnectionStateUpdated state=${state}")
            // DISCONNECTED starts a countdown of RTE_DISCONNECTED_TIMEOUT; if CONNECTED or ABORTED
            // arrives first, it is stopped. Any other state leaves the timer as it is.
            when (state) {
                // 启动定时器
                AgoraRteConnectionState.DISCONNECTED -> {
                    LogX.i(TAG, "startCountDown")
                    // When the countdown runs out, the client logs out without a callback and
                    // tells this client's own observers that the connection is ABORTED.
                    agoraCountDownHelper.startCountDown(AgoraRteConstants.RTE_DISCONNECTED_TIMEOUT) {
                        LogX.i(TAG, "rtm notify aborted")
                        logout()
                        // These are the observers registered on this client, which include
                        // rtmClientObserver itself, so its ABORTED branch stops the countdown that
                        // fired.
                        forEachObserver {
                            it.onConnectionStateUpdated(AgoraRteConnectionState.ABORTED)
                        }
                    }
                }
                // 关闭定时器
                AgoraRteConnectionState.CONNECTED, AgoraRteConnectionState.ABORTED -> {
                    LogX.i(TAG, "stopCountDown")
                    agoraCountDownHelper.stopCountDown()
                }

                else -> {}
            }
        }

        // The channel name is ignored; every engine observer is told that the user token will
        // expire.
        override fun onTokenPrivilegeWillExpire(channelName: String?) {
            engineListener.forEachObserver {
                it.onUserTokenWillExpire()
            }
        }
    }

    // 定时器
    private val agoraCountDownHelper = AgoraCountDownHelper()

    /**
     * Returns early once rtmClient exists, so settings changed by a later init do not reach the
     * SDK client.
     */
    private fun initRtmClient() {
        // 如果 rtmClient 已经初始化，则无需再次创建
        if (::rtmClient.isInitialized) return
        // For example, a logFileDir of /data/logs gives /data/logs/agora-rtm.log.
        val path =
            "$logFileDir${File.separatorChar}agora-rtm.log"
        logConfig = RtmLogConfig().apply {
            fileSize = rtmLogFileSize
            filePath = path
        }
        // Registering here also pushes the observer list into rtmClientListener before the SDK
        // client is created, so the first SDK events already reach rtmClientObserver.
        addObserver(rtmClientObserver)
        val reg = AgoraRegionManager.getRtmRegion(region)

        // domainLimit becomes the ISP policy flag, and the region is mapped to a single RTM area
        // code; presence timeout is fixed at 30.
        val config = RtmConfig.Builder(appId, userId)
            .eventListener(rtmClientListener)
            .ispPolicyEnabled(domainLimit)
            .areaCode(EnumSet.of(reg))
            .logConfig(logConfig)
            .presenceTimeout(30)
            .proxyConfig(RtmProxyConfig().apply {
                if (cloudProxy) {
                    proxyType = RtmProxyType.CLOUD_TCP
                } else {
                    proxyType = RtmProxyType.NONE
                }
            })
        // With access-point hosts, only the message service is routed to them; otherwise the SDK
        // uses its default public endpoints.
        if (ipList.isNotEmpty()) {
            // 私有化 ip 配置
            val privateConfig = RtmPrivateConfig().apply {
                this.serviceType = EnumSet.of(RtmServiceType.MESSAGE)
                this.accessPointHosts = ipList
            }
            config.privateConfig(privateConfig)
            LogX.w("env", "rtm 是走私有环境:$ipList")
        } else {
            LogX.w("env", "rtm 是公有环境")
        }
        rtmClient = RtmClient.create(config.build())
        // Now that rtmClient is initialized, this call sends each cached parameter to the SDK
        // instead of caching it again.
        setParameters(parameters)

    }

    /**
     * Only records settings and makes no SDK call; they take effect when the first login builds
     * the client.
     */
    override fun init(
        appId: String,
        userId: String,
        region: FcrRegion,
        logFileDir: String,
        ipList: ArrayList<String>,
        domainLimit: Boolean,
        cloudProxy: Boolean
    ) {
        setIpList(ipList)
        this.appId = appId
        this.userId = userId
        this.region = region
        this.logFileDir = logFileDir
        this.domainLimit = domainLimit
        this.cloudProxy = cloudProxy
        LogX.iAPICallMessage(
            TAG,
            "init appId:$appId region:$region logFileDir:$logFileDir ipList${ipList} domainLimit:${domainLimit}" +
                    " rtm cloudProxy enable\uff1a${cloudProxy}"
        )
    }

    override fun setIpList(ipList: ArrayList<String>) {
        this.ipList = ipList
    }

    /**
     * Re-copies the whole observer list into the SDK listener on each addition.
     */
    override fun addObserver(observer: AgoraRtmClientObserver?) {
        super.addObserver(observer)
        rtmClientListener.observerList = getObserver()
    }


    /**
     * Suspends until the SDK answers or 15000 ms pass. Every SDK result handler checks
     * continuation.isActive, so an answer that arrives after a timeout or cancellation never
     * reaches the callback. On success, the login flag is set before the caller is told.
     */
    override fun login(token: String, callback: AgoraCallback<Unit>?) {
        loginJob = internalCoroutineScope.launch {
            withTimeout(15000L) {
                suspendCancellableCoroutine<Unit> { continuation ->
                    LogX.iAPICallMessage(TAG, "rtm login")
                    initRtmClient()

                    rtmClient.login(token, object : ResultCallback<Void?> {
                        override fun onSuccess(responseInfo: Void?) {
                            // Resumes first so the coroutine ends, then records the login and
                            // notifies the caller.
                            if (continuation.isActive) {
                                continuation.resume(Unit)
                                LogX.i(TAG, "rtm login success")
                                setRtmLoginSuccess(true)
                                callback?.onSuccess(Unit)
                            }
                        }

                        override fun onFailure(errorInfo: ErrorInfo?) {
                            if (continuation.isActive) {
                                // Resuming with Unit ends the coroutine normally; the failure
                                // reaches the caller only through the callback.
                                continuation.resume(Unit)
                                val str =
                                    ErrorCodeManager.getMessage(
                                        ErrorCodeService.RTM_SDK,
                                        "rtm login fail:${errorInfo?.errorReason}"
                                    )
                                LogX.e(TAG, str)
                                setRtmLoginSuccess(false)
                                // An SDK login that is already in progress or done counts as
                                // success for the caller, and the client stays logged in.
                                if (errorInfo?.errorCode == RtmConstants.RtmErrorCode.DUPLICATE_OPERATION) {
                                    setRtmLoginSuccess(true)
                                    callback?.onSuccess(Unit)
                                } else {
                                    // abs makes the SDK value sign-free before mapping, so for
                                    // example -5 and 5 map to the same engine code.
                                    var code = ErrorCodeManager.getCode(
                                        ErrorCodeService.RTM_SDK,
                                        ErrorCodeModule.Rte_Engine,
                                        abs(RtmConstants.RtmErrorCode.getValue(errorInfo?.errorCode))
                                    )
                                    callback?.onFailure(
                                        AgoraRteError(
                                            code,
                                            errorInfo?.errorReason ?: ""
                                        )
                                    )
                                }
                            }
                        }
                    })

                    // Runs when withTimeout fires or the job is cancelled. Only a timeout reports
                    // a LOGIN_TIMEOUT failure to the caller and then logs out of the SDK, so a
                    // login that completes late does not stay active. Cancellation by logout or
                    // release only logs.
                    continuation.invokeOnCancellation { cause ->
                        if (cause is TimeoutCancellationException) {
                            LogX.i(TAG, "Login task was canceled due to timeout.")
                            var code = ErrorCodeManager.getCode(
                                ErrorCodeService.RTM_SDK,
                                ErrorCodeModule.Rte_Engine,
                                abs(RtmConstants.RtmErrorCode.getValue(RtmConstants.RtmErrorCode.LOGIN_TIMEOUT))
                            )
                            callback?.onFailure(
                                AgoraRteError(
                                    code,
                                    "Login Timeout"
                                )
                            )
                            rtmClient.logout(object : ResultCallback<Void> {
                                override fun onSuccess(responseInfo: Void?) {
                                    setRtmLoginSuccess(false)
                                    LogX.i(
                                        TAG,
                                        "rtm login timeout \uff0crtm logout success  cause: $cause"
                                    )
                                }

                                override fun onFailure(errorInfo: ErrorInfo?) {
                                    LogX.i(
                                        TAG,
                                        "rtm login timeout \uff0crtm logout onFailure errorInfo:${errorInfo} cause:$cause"
                                    )
                                }
                            })
                        } else if (cause is CancellationException) {
                            LogX.i(TAG, "Cancelled manually or by parent job: ${cause.message}")
                        } else {
                            LogX.w(TAG, "Cancelled for unknown reason: $cause")
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancels any pending login first, so its timeout branch cannot fire afterwards; if no SDK
     * client was ever built, it returns without calling the callback.
     */
    override fun logout(callback: AgoraCallback<Unit>?) {
        LogX.iAPICallMessage(TAG, "rtm logout")
        loginJob?.cancel(CancellationException("rtm logout"))
        if (!::rtmClient.isInitialized) {
            return
        }
        rtmClient.logout(object : ResultCallback<Void?> {
            override fun onSuccess(responseInfo: Void?) {
                setRtmLoginSuccess(false)
                LogX.i(TAG, "rtm logout success")
                callback?.onSuccess(Unit)
            }

            override fun onFailure(errorInfo: ErrorInfo?) {
                // A logout already in progress or done counts as success and clears the login
                // flag.
                if (errorInfo?.errorCode == RtmConstants.RtmErrorCode.DUPLICATE_OPERATION) {
                    LogX.w(TAG, "rtm logout already")
                    setRtmLoginSuccess(false)
                    callback?.onSuccess(Unit)
                } else {
                    LogX.w(
                        TAG,
                        "rtm logout fail:${errorInfo?.errorReason} || code = ${errorInfo?.errorCode}"
                    )
                    // NOT_LOGIN still reports a failure to the caller, but the flag is cleared,
                    // since the SDK says there is no session.
                    if (errorInfo?.errorCode == RtmConstants.RtmErrorCode.NOT_LOGIN) {
                        setRtmLoginSuccess(false)
                    }
                    var code = ErrorCodeManager.getCode(
                        ErrorCodeService.RTM_SDK,
                        ErrorCodeModule.Rte_Engine,
                        abs(
                            RtmErrorCode.getValue(errorInfo?.errorCode)
                        )
                    )
                    callback?.onFailure(AgoraRteError(code, errorInfo?.errorReason ?: ""))
                }
            }
        })
    }


    /**
     * The channel client shares this rtmClient, so login must have built it first.
     */
    override fun createChannelClient(channelId: String): AgoraRtmChannelClient {
        LogX.iAPICallMessage(TAG, "createChannelClient channelId:$channelId")
        return AgoraRtmChannelClient(channelId, rtmClient)
    }

    /**
     * Always returns an empty string; no session id is tracked.
     */
    override fun getSessionId(): String {
        return ""
    }

    /**
     * Publishes to the receiver's user channel. The message is passed through GsonUtil.toJson, so
     * a plain string goes out as a quoted JSON string, and guaranteedDelivery is only logged.
     */
    override fun sendPeerMessage(
        message: String,
        guaranteedDelivery: Boolean,
        receiverId: String,
        callback: AgoraCallback<Unit>?
    ) {
        LogX.iAPICallMessage(TAG, "sendPeerMessage message:$message guaranteedDelivery:$guaranteedDelivery receiverId:$receiverId")
        val options = PublishOptions()
        options.channelType = RtmConstants.RtmChannelType.USER
        rtmClient.publish(
            receiverId,
            GsonUtil.toJson(message),
            options,
            object : ResultCallback<Void> {
                override fun onSuccess(responseInfo: Void?) {
                    LogX.i(TAG, "sendPeerMessage onSuccess")
                    callback?.onSuccess(Unit)
                }

                override fun onFailure(error: ErrorInfo?) {
                    LogX.e(TAG, "sendPeerMessage onFailure= ${error.toString()}")
                    var code = ErrorCodeManager.getCode(
                        ErrorCodeService.RTM_SDK,
                        ErrorCodeModule.Rte_Engine,
                        abs(
                            RtmErrorCode.getValue(error?.errorCode)
                        )
                    )
                    callback?.onFailure(AgoraRteError(code, error?.errorReason ?: ""))
                }
            })
    }

    /**
     * Returns the ordinal of the last SDK result only, and 0 for an empty list or when nothing is
     * sent. Before the client exists, the list replaces any earlier cached list and 0 is returned.
     */
    override fun setParameters(parameters: List<String>): Int {
        LogX.iAPICallMessage(TAG, "setParameters parameters:$parameters")
        var ret = 0
        if (::rtmClient.isInitialized) {
            parameters.forEach {
                ret = rtmClient.setParameters(it).ordinal
            }
        } else {
            this.parameters = parameters
        }
        return ret
    }


    /**
     * Does nothing, and calls neither callback method, unless the client exists and the last login
     * result was a success.
     */
    override fun renewUserToken(newRtmToken: String, callback: AgoraCallback<Unit>?) {
        if (!::rtmClient.isInitialized || !rtmLoginSuccess) {
            return
        }
        rtmClient.renewToken(newRtmToken, object : ResultCallback<Void> {
            override fun onSuccess(responseInfo: Void?) {
                LogX.i(TAG, "rtm renewUserToken success")
                callback?.onSuccess(Unit)
            }

            override fun onFailure(errorInfo: ErrorInfo?) {
                LogX.e(TAG, "rtm renewUserToken fail:${errorInfo?.errorReason}")
                var code = ErrorCodeManager.getCode(
                    ErrorCodeService.RTM_SDK,
                    ErrorCodeModule.Rte_Engine,
                    abs(
                        RtmErrorCode.getValue(errorInfo?.errorCode)
                    )
                )
                callback?.onFailure(AgoraRteError(code, errorInfo?.errorReason ?: ""))
            }
        })
    }

    override fun version(): String {
        return  RtmClient.getVersion()
    }

    /**
     * Stops the pending login, the observer relay and the disconnect countdown before releasing
     * the SDK through its static release.
     */
    override fun release(callback: FcrCallback<Any>?) {
        super.release(callback)
        loginJob?.cancel(CancellationException("AgoraRtmClient is release"))
        removeObserver(rtmClientObserver)
        agoraCountDownHelper.stopCountDown()
        RtmClient.release()
    }

    /**
     * The flag is written from SDK callbacks as well as from main-thread code, so writes are
     * serialized on this instance.
     */
    @Synchronized
    fun setRtmLoginSuccess(success: Boolean) {
        this.rtmLoginSuccess = success
    }
}
