/*
 * Stand-in for the common library's shared HTTP headers (io.agora.core.common, not served here):
 * headers set here are added by this interceptor to every request of the request managers.
 */
package io.agora.core.common.http.interceptor

import okhttp3.Interceptor
import okhttp3.Response
import java.util.concurrent.ConcurrentHashMap

object FcrHttpHeaderManager : Interceptor {
    private val headers = ConcurrentHashMap<String, String>()

    /** Sets (or replaces) a header sent with every request from now on. */
    fun addHeader(key: String, value: String) {
        headers[key] = value
    }

    /** The Authorization value for a user token. */
    fun getToken(token: String): String = "Bearer $token"

    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        headers.forEach { (key, value) -> builder.header(key, value) }
        return chain.proceed(builder.build())
    }
}
