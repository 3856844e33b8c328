/*
 * Retrofit declarations for the log upload flow. These calls fetch an upload policy for an app,
 * send a file body with PUT to a URL given at call time, and post a callback record reporting the
 * upload result.
 */
package io.agora.agoracore.rte2.http

import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Url

import io.agora.agoracore.rte2.http.bean.AgoraLogReq
import io.agora.agoracore.rte2.http.bean.AgoraLogRes
import io.agora.agoracore.rte2.pub.bean.AgoraLogCallbackInfo
import io.agora.core.common.http.bean.HttpBaseRes

interface AgoraRteLogService {

    /**
     * 获取日志上传Token
     */
    @POST("monitor/apps/{appId}/v2/log/oss/policy")
    fun getLogPolicy(@Path("appId") appId: String, @Body info: AgoraLogReq): Call<HttpBaseRes<AgoraLogRes>>

    /**
     * 同步日志上传结果
     */
    @POST("/monitor/apps/{appId}/v1/log/oss/callback")
    fun syncLogServer(
        @Path("appId") appId: String,
        @Body info: AgoraLogCallbackInfo,
    ): Call<HttpBaseRes<String>>

    /**
     * 上传日志文件到OSS
     */
    @Headers("Connection:close")
    @PUT
    fun uploadLogFile(
        @Url url: String?,
        @Body file: RequestBody?,
        @Header("File-Length") length: Long,
    ): Call<Void?>
}
