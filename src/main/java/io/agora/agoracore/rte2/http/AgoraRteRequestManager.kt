/*
 * Gives out Retrofit service objects and runs their calls through one shared BaseRequestManager.
 * Default services use the current host URL. Custom services get their own OkHttpClient with the
 * given timeout in seconds and the shared interceptors. The module-aware exc turns server error
 * codes into composed codes before passing them on.
 */
package io.agora.agoracore.rte2.http

import okhttp3.OkHttpClient
import retrofit2.Call

import io.agora.agoracore.rte2.code.ErrorCodeManager
import io.agora.agoracore.rte2.code.ErrorCodeModule
import io.agora.agoracore.rte2.code.ErrorCodeService
import io.agora.agoracore.rte2.http.utils.AgoraRteHostUtils
import io.agora.core.common.http.app.HttpCallback
import io.agora.core.common.http.bean.HttpBaseRes
import io.agora.core.common.http.core.BaseRequestManager

import java.util.concurrent.TimeUnit

/*
 * Path segment placed after "scene/" in AgoraMediaService's request path.
 */
const val C_PATH = "conference/"

object AgoraRteRequestManager {

    /**
     * Created once when the object is first used, with the domain read at that moment, and shared
     * by every service built here.
     */
    val requestManager: BaseRequestManager = BaseRequestManager(AgoraRteHostUtils.getDomain())

    /**
     * Reads the host URL on each call, so a change of host affects services created afterwards.
     */
    fun <T> getService(tClass: Class<T>): T {
        return getService(AgoraRteHostUtils.getHostUrl(), tClass)
    }

    @JvmStatic
    fun <T> getService(baseUrl: String, tClass: Class<T>): T {
        return requestManager.build(baseUrl).create(tClass)
    }

    /**
     * The retry count goes to the shared manager, and the timeout goes to a new client built for
     * this service only.
     */
    fun <T> getCusService(retryCount: Int, timeout: Long, tClass: Class<T>): T {
        return requestManager.build(retryCount, AgoraRteHostUtils.getHostUrl(), createCustomOkHttpClient(timeout))
            .create(tClass)
    }

    fun createCustomOkHttpClient(timeout: Long): OkHttpClient {
        val okhttpBuilder = OkHttpClient.Builder()
            .connectTimeout(timeout, TimeUnit.SECONDS)
            .readTimeout(timeout, TimeUnit.SECONDS)
            .writeTimeout(timeout, TimeUnit.SECONDS)

        // Copies the shared interceptors so custom clients handle requests the same way as default
        // ones.
        requestManager.interceptors.forEach { okhttpBuilder.addInterceptor(it) }

        return okhttpBuilder.build()
    }

    fun <T : HttpBaseRes<*>?> exc(call: Call<T>, callback: HttpCallback<T>?) {
        requestManager.exc(call, callback)
    }

    /**
     * Success and completion pass straight through. A null callback drops every result.
     */
    fun <T : HttpBaseRes<*>?> exc(call: Call<T>, module: ErrorCodeModule, callback: HttpCallback<T>?) {
        requestManager.exc(call, object : HttpCallback<T>() {
            override fun onSuccess(result: T) {
                callback?.onSuccess(result)
            }

            override fun onError(httpCode: Int, code: Int, message: String?) {
                // Because the service is Rte_Server, the module argument does not change the
                // result. Code -1 becomes 100010012, and any other code becomes 200000000 plus its
                // absolute value.
                val errorCode = ErrorCodeManager.getCode(ErrorCodeService.Rte_Server, module, code)
                callback?.onError(httpCode, errorCode, message)
            }

            override fun onComplete() {
                callback?.onComplete()
            }
        })
    }
}
