/*
 * Stand-in for the common library's log upload job (io.agora.core.common, not served here). No work
 * scheduler exists here, so the upload starts at once on a background thread, through
 * LoggerUploadManager.
 */
package io.agora.core.common.log.upload

import android.content.Context
import com.google.gson.JsonObject
import io.agora.core.common.error.AgoraRteError
import io.agora.core.common.http.utils.FcrHttpEnv
import io.agora.core.common.log.LogX
import io.agora.core.common.obs.AgoraCallback
import io.agora.core.common.utils.GsonUtil
import java.io.File

object LoggerUploadWorker {
    private const val TAG = "LoggerUploadWorker"

    /**
     * Uploads filePath (a log file or folder) for appId to the host of the upload policy
     * (policyJson's "callbackHost"), or to the test host in test mode; with autoDeleteLogFile the
     * uploaded files are deleted after a successful upload. callBackId, when given, is sent as the
     * upload's tag.
     */
    fun startFileUploadWorker(
        context: Context,
        filePath: String,
        appId: String,
        policyJson: String,
        autoDeleteLogFile: Boolean = false,
        callBackId: Int? = null
    ) {
        val policyHost = GsonUtil.parseToObject(policyJson, JsonObject::class.java)
            ?.get("callbackHost")?.takeIf { it.isJsonPrimitive }?.asString
        val host = FcrHttpEnv.testHost() ?: policyHost
        if (host.isNullOrEmpty()) {
            LogX.e(TAG, "no upload host in policy: $policyJson")
            return
        }
        LoggerUploadManager.getInstance().uploadLog(
            context, filePath, appId, "legacy", host, callBackId?.toString() ?: "", object : AgoraCallback<String> {
                override fun onSuccess(res: String?) {
                    LogX.i(TAG, "uploaded $filePath as $res")
                    if (autoDeleteLogFile) {
                        File(filePath).walkBottomUp().filter { it.isFile }.forEach { it.delete() }
                    }
                }

                override fun onFailure(error: AgoraRteError) {
                    LogX.e(TAG, "upload of $filePath failed: $error")
                }
            }
        )
    }
}
