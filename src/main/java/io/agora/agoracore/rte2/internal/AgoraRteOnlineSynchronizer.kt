/*
 * Reports the local user as online to the server after a delay, on the main thread. init stores
 * the ids and delay, builds an OnlineSyncTask and calls start. start posts one delayed report, and
 * stop cancels both the pending post and any request in flight. localIsOnline switches between the
 * two, and a successful report sets isOnline.
 */
package io.agora.agoracore.rte2.internal

import android.os.Handler
import android.os.Looper

import retrofit2.Call

import io.agora.agoracore.rte2.http.AgoraRteRequestManager
import io.agora.agoracore.rte2.http.AgoraRteUserService
import io.agora.agoracore.rte2.internal.api.IAgoraRteOnlineSynchronizer
import io.agora.agoracore.rte2.utils.AgoraRteUtils
import io.agora.agoracore.rte2.utils.LogX
import io.agora.core.common.http.app.HttpCallback
import io.agora.core.common.http.bean.HttpBaseRes

class AgoraRteOnlineSynchronizer : IAgoraRteOnlineSynchronizer {

    companion object {
        const val TAG = "AgoraRteOnlineSynchronizer"
    }

    /**
     * Bound to the main looper, so the delayed report is sent from the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var onlineSyncTask: OnlineSyncTask? = null
    internal var isOnline = false
    /**
     * Milliseconds to wait before reporting; the value stays 3000 only until init replaces it.
     */
    private var syncDelay = 3000L
    private var userId: String = ""
    private var sceneId: String = ""

    override fun init(syncDelay: Long, userId: String, sceneId: String) {
        LogX.iAPICallMessage(TAG, "init syncDelay:$syncDelay userId:$userId sceneId:$sceneId")
        this.syncDelay = syncDelay
        this.userId = userId
        this.sceneId = sceneId
        // Assumed offline until a report succeeds or localIsOnline says otherwise.
        isOnline = false
        onlineSyncTask = OnlineSyncTask(userId, sceneId)
        start()
    }

    override fun localIsOnline(isOnline: Boolean) {
        this.isOnline = isOnline
        LogX.iAPICallMessage(TAG, "$sceneId localIsOnline isOnline:$isOnline")
        if (isOnline) {
            stop()
        } else {
            start()
        }
    }

    override fun start() {
        LogX.iAPICallMessage(TAG, "$sceneId start")
        // Drops any report still waiting, so repeated start calls within the delay leave just one
        // pending report.
        handler.removeCallbacksAndMessages(null)
        // Fires once after syncDelay; with a delay of 3000 the report is sent three seconds later.
        handler.postDelayed({
            onlineSyncTask?.start(object : OnlineSyncTask.OnlineSyncTaskListener {
                override fun onSyncSuccess() {
                    isOnline = true
                }

                override fun onSyncFail(code: Int, message: String) {
                }

            })
        }, syncDelay)
    }

    override fun stop() {
        LogX.iAPICallMessage(TAG, "$sceneId stop")
        // Clears the pending post before cancelling the call in flight, so neither a queued report
        // nor a running one reaches the listener.
        handler.removeCallbacksAndMessages(null)
        onlineSyncTask?.stop()
    }

    internal class OnlineSyncTask(
        val userId: String,
        val sceneId: String
    ) {

        private var curReportOnlineCall: Call<HttpBaseRes<Any>>? = null
        private var isStopped = false

        fun start(listener: OnlineSyncTaskListener) {
            // Reset so a task reused after stop delivers results again.
            isStopped = false
            val reportOnlineCall: Call<HttpBaseRes<Any>> = AgoraRteRequestManager.getService(
                AgoraRteUserService::class.java
            ).reportOnlineStatus(
                AgoraRteUtils.appId,
                sceneId,
                userId
            )
            // Only the latest call is kept, so stop cancels that one alone.
            curReportOnlineCall = reportOnlineCall
            LogX.w(TAG, "I'm offline , report online sceneId：$sceneId")
            AgoraRteRequestManager.exc(
                reportOnlineCall,
                object : HttpCallback<HttpBaseRes<Any>>() {
                    override fun onSuccess(result: HttpBaseRes<Any>?) {
                        LogX.i(TAG, "I'm online sync success $sceneId ")
                        if (!isStopped) {
                            listener.onSyncSuccess()
                        }
                    }

                    override fun onError(httpCode: Int, code: Int, message: String?) {
                        LogX.i(
                            TAG,
                            "online sync error $sceneId" + " code:" + code + " message:" + message
                        )
                        if (!isStopped) {
                            // A null message becomes an empty string for the listener.
                            listener.onSyncFail(code, message ?: "")
                        }
                    }
                })
        }

        fun stop() {
            // Set before cancel so that a callback arriving after stop is not passed to the
            // listener.
            isStopped = true
            curReportOnlineCall?.cancel()
        }

        interface OnlineSyncTaskListener {
            fun onSyncSuccess()
            fun onSyncFail(code: Int, message: String)
        }
    }
}
