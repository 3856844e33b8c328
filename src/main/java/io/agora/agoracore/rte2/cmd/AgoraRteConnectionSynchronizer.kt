/*
 * Reports the current user online for a scene when nothing has marked them online within a delay.
 * init stores the delay, user and scene, and resets the flags to offline with syncing on. start
 * schedules one delayed check on the main-thread handler, and stop cancels pending checks and any
 * request in flight. setOnline, setNeedSync and a successful report change the flags that the
 * check reads when it fires.
 */
package io.agora.agoracore.rte2.cmd

import android.os.Handler
import android.os.Looper

import retrofit2.Call

import io.agora.agoracore.rte2.http.AgoraRteRequestManager
import io.agora.agoracore.rte2.http.AgoraRteUserService
import io.agora.agoracore.rte2.utils.AgoraRteUtils
import io.agora.core.common.http.app.HttpCallback
import io.agora.core.common.http.bean.HttpBaseRes
import io.agora.core.common.log.LogX

/**
 * 用户在线同步工具，在某个场景下不知道用户是否保持着在线状态就用这个
 */
class AgoraRteConnectionSynchronizer {
    /**
     * Bound to the main looper, so the delayed check runs on the main thread; stop clears every
     * callback it holds.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var isNeedSync = true
    private var reportOnlineCall: Call<HttpBaseRes<Any>>? = null
    private var syncDelay = SYNC_DELAY_TIME

    @JvmField
    var isOnline = true
    private var userId: String = ""
    private var sceneId: String = ""

    fun init(syncDelay: Long?, userId: String, sceneId: String) {
        // A null delay falls back to SYNC_DELAY_TIME, which is 3000 ms.
        this.syncDelay = syncDelay ?: SYNC_DELAY_TIME
        this.userId = userId
        this.sceneId = sceneId
        isNeedSync = true
        // Starts offline, so the first check after start sends a report unless setOnline(true)
        // arrives within the delay.
        isOnline = false

        LogX.i(TAG, "syncDelay:${syncDelay} userId:$userId sceneId:$sceneId")
    }

    fun start() {
        syncOnlineState(sceneId, userId)
    }

    fun stop() {
        handler.removeCallbacksAndMessages(null)
        reportOnlineCall?.cancel()
    }

    /**
     * 延迟同步用户在线状态，若延迟后仍处于离线状态则上报在线
     */
    private fun syncOnlineState(roomUid: String, userUuid: String) {
        if (isNeedSync) {
            // Dropping earlier callbacks keeps at most one check pending, so calling start again
            // restarts the delay instead of stacking reports.
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed({
                if (!isOnline) {
                    // Read again here because setNeedSync(false) may have been called while the
                    // delay was running.
                    if (isNeedSync) {
                        LogX.w(TAG, "I'm offline , report online sceneId：$sceneId")
                        reportOnlineCall = AgoraRteRequestManager.getService(
                            AgoraRteUserService::class.java
                        ).reportOnlineStatus(
                            AgoraRteUtils.appId,
                            roomUid,
                            userUuid
                        )

                        AgoraRteRequestManager.exc(
                            reportOnlineCall!!,
                            object : HttpCallback<HttpBaseRes<Any>>() {
                                override fun onSuccess(result: HttpBaseRes<Any>?) {
                                    // A later check now skips the report, while an error leaves
                                    // isOnline false.
                                    isOnline = true
                                }

                                override fun onError(httpCode: Int, code: Int, message: String?) {
                                    //nothing
                                }
                            })
                    }
                } else {
                    LogX.i(TAG, "I'm online sceneId：$sceneId")
                }
            }, syncDelay)
        }
    }

    /**
     * 设置是否在线
     * @param isOnline Boolean
     */
    fun setOnline(isOnline: Boolean) {
        this.isOnline = isOnline
        LogX.i(TAG, "isOnline=$isOnline")
    }

    /**
     * 设置是否要同步用户在线状态
     * @param isNeedSync Boolean
     */
    fun setNeedSync(isNeedSync: Boolean) {
        LogX.i(TAG, "isNeedSync=$isNeedSync sceneId：$sceneId")
        this.isNeedSync = isNeedSync
    }

    companion object {
        const val TAG = "AgoraUserOnline"
        const val SYNC_DELAY_TIME = 3000L
    }
}
