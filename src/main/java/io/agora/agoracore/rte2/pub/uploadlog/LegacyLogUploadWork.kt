/*
 * Immutable value describing one log-file upload request, with an optional callback id.
 */
package io.agora.agoracore.rte2.pub.uploadlog

data class LegacyLogUploadWork(
    val filePath: String,
    val appId: String,
    val policyJson: String,
    val autoDeleteLogFile: Boolean,
    val callBackId: Int?
)
