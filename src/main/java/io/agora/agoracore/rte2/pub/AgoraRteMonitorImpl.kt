/*
 * Implements the monitor API by forwarding log uploads, event uploads and device-score queries to
 * shared managers and the injected client. Log uploads go through LoggerUploadManager, with any
 * callback wrapped so that failure codes are remapped before they reach the caller. Events become
 * an upload request sent through AgoraRteRequestManager, and the HTTP result is translated into
 * the caller's AgoraCallback.
 */
package io.agora.agoracore.rte2.pub

import android.content.Context

import io.agora.agoracore.rte2.code.ErrorCodeManager
import io.agora.agoracore.rte2.code.ErrorCodeModule
import io.agora.agoracore.rte2.code.ErrorCodeService
import io.agora.agoracore.rte2.http.AgoraRteRequestManager
import io.agora.agoracore.rte2.http.AgoraRteSceneService
import io.agora.agoracore.rte2.http.bean.AgoraUploadEventReq
import io.agora.agoracore.rte2.http.utils.AgoraRteHostUtils
import io.agora.agoracore.rte2.internal.api.IAgoraRtcClient
import io.agora.agoracore.rte2.internal.bean.AgoraRteUploadEvent
import io.agora.agoracore.rte2.pub.api.AgoraRteMonitor
import io.agora.agoracore.rte2.utils.LogX
import io.agora.core.common.error.AgoraRteError
import io.agora.core.common.http.app.HttpCallback
import io.agora.core.common.http.bean.HttpBaseRes
import io.agora.core.common.log.upload.LoggerUploadManager
import io.agora.core.common.obs.AgoraCallback
import io.agora.core.common.utils.GsonUtil

public class AgoraRteMonitorImpl(
    public val context: Context,
    public val logFileDir: String,
    public val appId: String,
    public val userId: String,
    public val client: IAgoraRtcClient
) : AgoraRteMonitor() {
    public companion object {
        private const val TAG = "AgoraRteMonitor"
    }

    init {
        // Runs during construction, so client must already answer queryDeviceScore when this
        // object is built.
        LogX.i(TAG, "device score : ${queryDeviceScore()}")
    }

    override fun uploadLog(tag: Any, callback: AgoraCallback<String>?) {
        // A null callback gives a null wrapper, so the upload runs without any notification.
        LoggerUploadManager.getInstance().uploadLog(
            context,
            logFileDir,
            appId,
            "3.11.1-rc.1",
            AgoraRteHostUtils.logHostUrl(),
            tag,
            callback?.wrapUploadLogCallback()
        )
    }

    override fun uploadEvent(event: AgoraRteUploadEvent, callback: AgoraCallback<Unit>?) {
        LogX.i(TAG, "uploadEvent parameter->${GsonUtil.toJson(event)}")
        // The event's eventId is sent as cmd, its sceneId as roomUuid and its payload as the one
        // entry of events.
        val parameter = AgoraUploadEventReq(
            cmd = event.eventId,
            roomUuid = event.sceneId,
            events = listOf(event.payload)
        )
        // The request is always made for the appId and userId fixed at construction, whatever the
        // event holds.
        val call = AgoraRteRequestManager.getService(AgoraRteSceneService::class.java)
            .uploadEvent(appId, userId, parameter)
        AgoraRteRequestManager.exc(call, ErrorCodeModule.Rte_Monitor, object :
            HttpCallback<HttpBaseRes<Void>>() {
            override fun onSuccess(result: HttpBaseRes<Void>?) {
                // The response body is ignored; the caller only learns that the call succeeded.
                callback?.onSuccess(Unit)
            }

            override fun onError(httpCode: Int, code: Int, message: String?) {
                // A null message becomes an empty string, and the caller is notified before the
                // warning is logged.
                callback?.onFailure(AgoraRteError(code, message ?: ""))
                LogX.w(TAG, "upload event error httpCode: $httpCode code: $code message: $message")
            }
        })
    }

    override fun queryDeviceScore(): Int {
        return client.queryDeviceScore()
    }
}

// Maps upload failures to monitor-module error codes before passing them on
private fun AgoraCallback<String>.wrapUploadLogCallback(): AgoraCallback<String> {
    // Captured because this inside the object below refers to the anonymous callback, not the
    // wrapped one.
    val owner = this
    return object : AgoraCallback<String> {
        override fun onSuccess(res: String?) {
            owner.onSuccess(res)
        }

        override fun onFailure(error: AgoraRteError) {
            owner.onFailure(mapUploadLogError(error))
        }
    }
}

fun mapUploadLogError(error: AgoraRteError): AgoraRteError {
    // Only the code is translated, using the Rte_Server service and Rte_Monitor module; message
    // and httpCode pass through unchanged.
    return AgoraRteError(ErrorCodeManager.getCode(ErrorCodeService.Rte_Server, ErrorCodeModule.Rte_Monitor, error.code), error.message, error.httpCode)
}
