/*
 * Models a log upload request: a caller-supplied tag plus app version, content type, device and
 * platform fields, all filled in when the object is created.
 */
@file:JvmName("AgoraLogReqKt")

package io.agora.agoracore.rte2.http.bean

import android.os.Build
import io.agora.agoracore.rte2.BuildConfig

val LOG_CONTENT_TYPE = "application/octet-stream"

data class AgoraLogReq(
    var tag: Any,
) {
    var appVersion = BuildConfig.AgoraRteVersion
    var contentType = LOG_CONTENT_TYPE
    /**
     * Joins brand, model and release with hyphens, e.g. "A-B-13".
     */
    var deviceName = "${Build.BRAND}-${Build.MODEL}-${Build.VERSION.RELEASE}"
    var deviceVersion = Build.VERSION.SDK_INT.toString()
    var fileExt = "zip"
    var platform: String? = "Android"
}
