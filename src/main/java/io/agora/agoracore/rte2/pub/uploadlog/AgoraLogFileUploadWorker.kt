/*
 * Lets WorkManager jobs of this worker class still run. doWork parses the job's input Data into a
 * LegacyLogUploadWork and passes its fields to LoggerUploadWorker.startFileUploadWorker. The
 * companion starter sends new requests straight to LoggerUploadWorker and does not schedule this
 * class at all.
 */
package io.agora.agoracore.rte2.pub.uploadlog

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import io.agora.agoracore.rte2.utils.LogX
import io.agora.core.common.log.upload.LoggerUploadWorker

/**
 * 日志上传任务（已弃用）
 * 这里执行逻辑全部变为调用 AgoraFoundation 的日志上传任务逻辑。
 */
@Deprecated(message = "Use io.agora.core.common.log.upload.LoggerUploadWorker")
class AgoraLogFileUploadWorker(context: Context, params: WorkerParameters) :
    Worker(context, params) {

    override fun doWork(): Result {
        val rawWork = inputData.toLegacyLogUploadWork()
        // A missing or blank path, app id or policy JSON makes the input unusable, so the job
        // fails outright instead of retrying with the same data.
        if (rawWork == null) {
            LogX.w(TAG, "Legacy worker invoked with invalid input data.")
            return Result.failure()
        }
        return try {
            LogX.w(
                TAG,
                "Migrating legacy upload worker task to AgoraFoundation LoggerUploadWorker."
            )
            // This job reports success as soon as the call returns; the result of the upload
            // itself is handled by LoggerUploadWorker, not here.
            LoggerUploadWorker.startFileUploadWorker(
                context = applicationContext,
                filePath = rawWork.filePath,
                appId = rawWork.appId,
                policyJson = rawWork.policyJson,
                autoDeleteLogFile = rawWork.autoDeleteLogFile,
                callBackId = rawWork.callBackId
            )
            Result.success()
        } catch (error: Exception) {
            LogX.e(TAG, "Failed to migrate legacy upload worker task.", error)
            // A thrown exception returns retry, so WorkManager runs this job again later with the
            // same input.
            Result.retry()
        }
    }


    companion object {
        private const val TAG = "AgoraLogFileUploadWorker"
        /**
         * 开始上传日志文件任务
         * @param filePath 日志文件路径
         * @param appId 业务方appId
         * @param autoDeleteLogFile 上传完成后是否删除日志文件
         * @param callBackId 上传完成或过程中的回调id
         */
        fun startFileUploadWorker(
            context: Context,
            filePath: String,
            appId: String,
            logInfo: String,
            autoDeleteLogFile: Boolean = false,
            callBackId: Int? = null
        ) {
            // logInfo is passed on as policyJson, and callBackId stays null unless the caller
            // supplies one.
            LoggerUploadWorker.startFileUploadWorker(
                context = context,
                filePath = filePath,
                appId = appId,
                policyJson = logInfo,
                autoDeleteLogFile = autoDeleteLogFile,
                callBackId = callBackId
            )
        }
    }
}
