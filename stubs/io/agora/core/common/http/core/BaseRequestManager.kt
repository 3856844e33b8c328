/*
 * Stand-in for the common library's request manager (io.agora.core.common, not served here): builds
 * Retrofit services (Gson converter) on OkHttp clients that carry the shared interceptors, and runs
 * their calls asynchronously, turning HTTP and envelope failures into HttpCallback.onError.
 */
package io.agora.core.common.http.core

import com.google.gson.JsonObject
import io.agora.core.common.http.app.HttpCallback
import io.agora.core.common.http.bean.HttpBaseRes
import io.agora.core.common.http.interceptor.FcrHttpHeaderManager
import io.agora.core.common.utils.GsonUtil
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * @param domain the domain whose current value the callers pass as base URL
 */
open class BaseRequestManager(val domain: BaseDomain) {

    /** Added to every client this manager builds; custom clients copy them too. */
    val interceptors: MutableList<Interceptor> = CopyOnWriteArrayList(listOf(FcrHttpHeaderManager))

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
            .apply { interceptors.forEach { addInterceptor(it) } }
            .build()
    }

    private val retrofits = ConcurrentHashMap<String, Retrofit>()

    /** A service builder for baseUrl on the shared client, without retries. */
    fun build(baseUrl: String): Retrofit {
        return retrofits.getOrPut(baseUrl) { retrofit(baseUrl, client) }
    }

    /** A service builder on okHttpClient whose calls are retried up to retryCount times on IO failure. */
    fun build(retryCount: Int, baseUrl: String, okHttpClient: OkHttpClient): Retrofit {
        // First, so each attempt passes through the client's own interceptors again.
        val retrying = okHttpClient.newBuilder().apply { interceptors().add(0, RetryInterceptor(retryCount)) }.build()
        return retrofit(baseUrl, retrying)
    }

    /**
     * Enqueues call. A 2xx reply whose envelope has code 0 goes to onSuccess; any other envelope
     * code to onError(httpCode, code, msg). A non-2xx reply passes its envelope's code and msg when
     * its body is one, else code -1. A failure without reply gives onError(-1, -1, reason). Each
     * ends with onComplete. Callbacks run on OkHttp's thread.
     */
    fun <T : HttpBaseRes<*>?> exc(call: Call<T>, callback: HttpCallback<T>?) {
        call.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: retrofit2.Response<T>) {
                val httpCode = response.code()
                if (response.isSuccessful) {
                    val body = response.body()
                    when {
                        body == null -> callback?.onError(httpCode, -1, "empty reply body")
                        body.code == 0 -> callback?.onSuccess(body)
                        else -> callback?.onError(httpCode, body.code, body.msg)
                    }
                } else {
                    val text = try {
                        response.errorBody()?.string()
                    } catch (e: IOException) {
                        null
                    }
                    val envelope = GsonUtil.parseToObject(text, JsonObject::class.java)
                        ?.takeIf { it.has("code") && it.get("code").isJsonPrimitive }
                    if (envelope != null) {
                        val msg = envelope.get("msg")?.takeIf { it.isJsonPrimitive }?.asString
                        callback?.onError(httpCode, envelope.get("code").asInt, msg)
                    } else {
                        callback?.onError(httpCode, -1, response.message().ifEmpty { text })
                    }
                }
                callback?.onComplete()
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                callback?.onError(-1, -1, t.message ?: t.javaClass.simpleName)
                callback?.onComplete()
            }
        })
    }

    private fun retrofit(baseUrl: String, okHttpClient: OkHttpClient): Retrofit {
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(GsonUtil.gson))
            .build()
    }

    private class RetryInterceptor(private val retryCount: Int) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            var attempt = 0
            while (true) {
                try {
                    return chain.proceed(chain.request())
                } catch (e: IOException) {
                    if (attempt++ >= retryCount || chain.call().isCanceled()) throw e
                }
            }
        }
    }

    private companion object {
        const val DEFAULT_TIMEOUT = 10L
    }
}
