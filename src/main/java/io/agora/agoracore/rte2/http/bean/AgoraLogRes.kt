/*
 * Holds a log upload reply: an integer vendor, a bucket name, callback host, body and content
 * type, and a pre-signed URL.
 */
package io.agora.agoracore.rte2.http.bean

data class AgoraLogRes(
    var vendor: Int,
    var bucketName: String,
    var callbackHost: String,
    var callbackBody: String,
    var callbackContentType: String,
    var preSignedUrl: String,
)
