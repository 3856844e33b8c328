/*
 * Stand-in for the common library's log uploader (io.agora.core.common, not served here). uploadLog
 * zips a log folder (or one file) on a background thread and POSTs the zip to
 * <base>monitor/apps/<appId>/v1/log/upload?tag=<tag>, where <base> is the host given or, in test
 * mode, the test host (FcrHttpEnv). The reply envelope's data is the key of the stored file.
 */
package io.agora.core.common.log.upload

import android.content.Context
import com.google.gson.JsonObject
import io.agora.core.common.error.AgoraRteError
import io.agora.core.common.http.interceptor.FcrHttpHeaderManager
import io.agora.core.common.http.utils.FcrHttpEnv
import io.agora.core.common.log.LogX
import io.agora.core.common.obs.AgoraCallback
import io.agora.core.common.utils.CoroutinesHelper
import io.agora.core.common.utils.GsonUtil
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class LoggerUploadManager private constructor() {

    private val client by lazy { OkHttpClient.Builder().addInterceptor(FcrHttpHeaderManager).build() }

    /**
     * @param logDir the log folder (its subfolders included) or a single log file
     * @param version the caller's version, named in the zip's file name
     * @param hostUrl base URL of the log service, used unless test mode names another
     * @param tag sent as the tag query parameter (a String as is, anything else as JSON)
     * @param callback gets the stored file's key, or the failure: the envelope's code and msg, -1
     * when there is none, with the HTTP status (-1 without a reply)
     */
    fun uploadLog(
        context: Context,
        logDir: String,
        appId: String,
        version: String,
        hostUrl: String,
        tag: Any,
        callback: AgoraCallback<String>?
    ) {
        CoroutinesHelper.runThread {
            val zip = File(context.cacheDir, "log-$appId-$version-${System.currentTimeMillis()}.zip")
            try {
                if (!zipLogs(File(logDir), zip)) {
                    callback?.onFailure(AgoraRteError(-1, "no log files in $logDir"))
                    return@runThread
                }
                val base = (FcrHttpEnv.testHost() ?: hostUrl).let { if (it.endsWith("/")) it else "$it/" }
                val url = base.toHttpUrl().newBuilder()
                    .addPathSegments("monitor/apps/$appId/v1/log/upload")
                    .addQueryParameter("tag", tag as? String ?: GsonUtil.toJson(tag))
                    .build()
                val request = Request.Builder()
                    .url(url)
                    .post(zip.asRequestBody("application/zip".toMediaType()))
                    .build()
                client.newCall(request).execute().use { response ->
                    val envelope = GsonUtil.parseToObject(response.body?.string(), JsonObject::class.java)
                    val code = envelope?.get("code")?.takeIf { it.isJsonPrimitive }?.asInt
                    val msg = envelope?.get("msg")?.takeIf { it.isJsonPrimitive }?.asString
                    if (response.isSuccessful && code == 0) {
                        callback?.onSuccess(envelope.get("data")?.takeIf { it.isJsonPrimitive }?.asString)
                    } else {
                        callback?.onFailure(AgoraRteError(code ?: -1, msg ?: response.message, response.code))
                    }
                }
            } catch (e: Exception) {
                LogX.e(TAG, "log upload failed", e)
                callback?.onFailure(AgoraRteError(-1, e.message ?: e.javaClass.simpleName))
            } finally {
                zip.delete()
            }
        }
    }

    /** Writes every file under source (or source itself) into zip; false when there is none. */
    private fun zipLogs(source: File, zip: File): Boolean {
        val files = source.walkTopDown().filter { it.isFile && it != zip }.toList()
        if (files.isEmpty()) return false
        val root = if (source.isDirectory) source else source.parentFile
        ZipOutputStream(zip.outputStream().buffered()).use { out ->
            files.forEach { file ->
                out.putNextEntry(ZipEntry(file.relativeTo(root).path))
                file.inputStream().use { it.copyTo(out) }
                out.closeEntry()
            }
        }
        return true
    }

    companion object {
        private const val TAG = "LoggerUploadManager"
        private val shared by lazy { LoggerUploadManager() }

        fun getInstance(): LoggerUploadManager = shared
    }
}
