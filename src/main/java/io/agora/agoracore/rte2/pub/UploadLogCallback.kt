/*
 * Handles the response to a log-upload policy request. On success it serializes the returned
 * policy data to JSON and passes it, with the monitor's context, log directory and app id, to the
 * shared upload helper. It then reports that same JSON to the optional callback. On error it
 * forwards the codes as an AgoraRteError.
 */
package io.agora.agoracore.rte2.pub

import io.agora.agoracore.rte2.http.bean.AgoraLogRes
import io.agora.agoracore.rte2.pub.uploadlog.AgoraLogFileUploadHelper
import io.agora.agoracore.rte2.utils.LogX
import io.agora.core.common.error.AgoraRteError
import io.agora.core.common.http.app.HttpCallback
import io.agora.core.common.http.bean.HttpBaseRes
import io.agora.core.common.obs.AgoraCallback
import io.agora.core.common.utils.GsonUtil

/**
 * A null callback is allowed; the upload still starts and errors are still logged.
 */
internal class UploadLogCallback(private val monitor: AgoraRteMonitorImpl,
                                 private val callback: AgoraCallback<String>?) : HttpCallback<HttpBaseRes<AgoraLogRes>>() {

    companion object {
        private const val TAG = "AgoraRteMonitor"
    }

    override fun onSuccess(result: HttpBaseRes<AgoraLogRes>?) {
        // A null result or null data skips the upload; the callback is told either way, with the
        // policy JSON the upload was started with, or with null.
        result?.data?.also {
            LogX.i(TAG, "upload log info = $it")
            val jsonAgoraLogRes = GsonUtil.toJson(it)
            AgoraLogFileUploadHelper.instance.startUploadLog(monitor.context, monitor.logFileDir, monitor.appId, jsonAgoraLogRes)
            callback?.onSuccess(jsonAgoraLogRes)
        } ?: callback?.onSuccess(null)
    }

    override fun onError(httpCode: Int, code: Int, message: String?) {
        // A null message is replaced with an empty string, since the error needs a non-null
        // message.
        callback?.onFailure(AgoraRteError(code, message ?: "", httpCode))
        LogX.w("upload log Policy error httpCode: $httpCode code: $code message: $message")
    }
}
