/*
 * Reads the legacy worker's input Data and returns null if the file path, app id or policy JSON is
 * missing or blank.
 */
package io.agora.agoracore.rte2.pub.uploadlog

import androidx.work.Data

internal fun Data.toLegacyLogUploadWork(): LegacyLogUploadWork? {
    val filePath = getString(AgoraLogFileUploadConstants.LOG_FILE_PATH_KEY)
        ?.takeIf { it.isNotBlank() }
        ?: return null
    val appId = getString(AgoraLogFileUploadConstants.LOG_FILE_UPLOAD_APP_ID_KEY)
        ?.takeIf { it.isNotBlank() }
        ?: return null
    val policyJson = getString(AgoraLogFileUploadConstants.LOG_FILE_AGORA_LOG_RES_JSON_KEY)
        ?.takeIf { it.isNotBlank() }
        ?: return null

    // Auto-delete defaults to false when absent; a callback id of -1, which is also the default
    // for a missing key, becomes null.
    return LegacyLogUploadWork(
        filePath = filePath,
        appId = appId,
        policyJson = policyJson,
        autoDeleteLogFile = getBoolean(AgoraLogFileUploadConstants.LOG_FILE_AUTO_DELETE_KEY, false),
        callBackId = getInt(
            AgoraLogFileUploadConstants.LOG_FILE_UPLOAD_CALLBACK_KEY,
            -1
        ).takeIf { it != -1 }
    )
}
