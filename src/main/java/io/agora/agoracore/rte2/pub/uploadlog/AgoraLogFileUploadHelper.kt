/*
 * Single shared entry point for log file uploads. startUploadLog stores the auto-delete flag in a
 * field, then calls pushWorker, which reads that field and passes it with the file path, app id
 * and policy JSON to AgoraLogFileUploadWorker.startFileUploadWorker. That method in turn forwards
 * everything to LoggerUploadWorker. Because the flag is stored on the one shared instance, it must
 * be set before pushWorker runs.
 */
package io.agora.agoracore.rte2.pub.uploadlog

import android.content.Context
import io.agora.agoracore.rte2.utils.LogX

class AgoraLogFileUploadHelper private constructor() {

    /**
     * Written by startUploadLog and read by pushWorker in the same call; startUploadLog is
     * synchronized, so the value passed on is the one its own caller set.
     */
    private var autoDeleteLogFile: Boolean = false

    private fun preUpload(){
        //预备上传
    }

    private fun pushWorker(context: Context, filePath: String, appId: String, logInfo: String) {
        LogX.d(TAG, "FileUploadWorker 上传日志")
        AgoraLogFileUploadWorker.startFileUploadWorker(
            context = context,
            filePath = filePath,
            appId = appId,
            logInfo = logInfo,
            autoDeleteLogFile = autoDeleteLogFile
        )
    }

    companion object {
        private const val TAG = "AgoraLogFileUploadHelper"

        /**
         * 单例方式创建实例
         */
        val instance: AgoraLogFileUploadHelper by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            AgoraLogFileUploadHelper()
        }
    }

    /**
     * 开始上传日志文件
     * @param filePath 日志文件路径
     * @param appId 业务方appId
     * @param autoDeleteLogFile 上传完成后是否删除日志文件
     * @param logInfo 日志服务上传的相关策略
     */
    @Synchronized
    fun startUploadLog(
        context: Context,
        filePath: String,
        appId: String,
        logInfo: String,
        autoDeleteLogFile: Boolean = false
    ) {
        LogX.d(TAG, "FileUploadWorker startUploadLog   logInfo:$logInfo")
        // Must be assigned before pushWorker, which reads the field rather than taking the flag as
        // a parameter.
        this.autoDeleteLogFile = autoDeleteLogFile
        //预备上传
        preUpload()
        //启动FileUploadWorker
        pushWorker(
            context = context,
            filePath = filePath,
            appId = appId,
            logInfo = logInfo
        )
    }
}
