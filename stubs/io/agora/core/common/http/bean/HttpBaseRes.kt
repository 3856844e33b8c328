/*
 * Stand-in for the common library's server reply envelope (io.agora.core.common, not served here):
 * {"code":0,"msg":"Success","ts":<epoch ms>,"data":<T>}. Code 0 is success, any other a refusal.
 */
package io.agora.core.common.http.bean

class HttpBaseRes<T>(
    var code: Int = 0,
    var msg: String? = null,
    var ts: Long = 0,
    var data: T? = null
) {
    override fun toString(): String = "HttpBaseRes(code=$code, msg=$msg, ts=$ts, data=$data)"
}
