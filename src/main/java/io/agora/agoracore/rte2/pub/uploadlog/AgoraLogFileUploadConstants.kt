package io.agora.agoracore.rte2.pub.uploadlog

/**
 * 日志上传的一些常数
 */
object AgoraLogFileUploadConstants {
    /**
     * 需要上传的日志文件路径
     */
    const val LOG_FILE_PATH_KEY = "FILE_PATH_KEY"

    /**
     * 业务方appId
     */
    const val LOG_FILE_UPLOAD_APP_ID_KEY = "LOG_FILE_UPLOAD_app_id_KEY"

    /**
     * 上传日志完成后是否需要删除文件
     */
    const val LOG_FILE_AUTO_DELETE_KEY = "LOG_FILE_AUTO_DELETE_KEY"

    /**
     * 日志上传策略（json）
     */
    const val LOG_FILE_AGORA_LOG_RES_JSON_KEY = "log_file_agora_log_res_json_key"


    /**
     * 上传日志完成的key
     */
    const val LOG_FINISH_UPLOAD = "log_finish_upload"

    /**
     * 上传日志文件是否成功
     */
    const val LOG_UPLOAD_IS_SUCCESS = "log_upload_is_success"

    /**
     * 上传日志服务返回内容
     */
    const val LOG_UPLOAD_FINISH_PAYLOAD_KEY = "log_upload_finish_payload_key"

    /**
     * 回调id
     */
    const val LOG_FILE_UPLOAD_CALLBACK_KEY = "log_file_upload_callback_key"
}
