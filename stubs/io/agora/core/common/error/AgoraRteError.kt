/*
 * Stand-in for the common library's error value (io.agora.core.common, not served here): a result
 * code, a message and, for HTTP failures, the HTTP status.
 */
package io.agora.core.common.error

/**
 * @param code the error code; the project maps it through its ErrorCodeManager
 * @param message a readable reason, null when the source gave none
 * @param httpCode the HTTP status of a failed request, -1 when no HTTP reply is involved
 */
data class AgoraRteError(val code: Int, val message: String? = "", val httpCode: Int = -1)
