/*
 * Stand-in for the common library's logger base (io.agora.core.common, not served here), behind the
 * project's utils/LogX and the common LogX. Each line goes to android.util.Log and, once init has
 * run, is appended to <log path>/<module name>.log; a file that reaches the size limit is moved to
 * <module name>.log.1 (replacing the previous one) and a new file is begun.
 */
package io.agora.core.common.log

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

abstract class AbstractLogX {
    @Volatile
    private var logPath = ""

    @Volatile
    private var logFile: File? = null

    @Volatile
    private var maxSize = DEFAULT_MAX_SIZE

    private val lock = Any()
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    /**
     * Logs of this module go to the app's external files folder (its internal one when there is
     * none) / subDirection / moduleName.log.
     */
    fun init(context: Context, moduleName: String, subDirection: String) {
        val root = context.getExternalFilesDir(null) ?: context.filesDir
        val dir = File(root, subDirection)
        dir.mkdirs()
        logPath = dir.absolutePath
        logFile = File(dir, "$moduleName.log")
    }

    /** The log folder; empty before init. */
    fun getLogPath(): String = logPath

    /** Sets the size limit of the log file in bytes; null keeps the current one. */
    fun changeMaxSize(size: Long?) {
        if (size != null && size > 0) {
            maxSize = size
        }
    }

    fun d(tag: String, msg: String?) = write(Log.DEBUG, tag, msg, null)

    fun i(tag: String, msg: String?) = write(Log.INFO, tag, msg, null)

    fun i(msg: String?) = i(DEFAULT_TAG, msg)

    fun w(tag: String, msg: String?) = write(Log.WARN, tag, msg, null)

    fun w(msg: String?) = w(DEFAULT_TAG, msg)

    fun e(tag: String, msg: String?, throwable: Throwable? = null) = write(Log.ERROR, tag, msg, throwable)

    fun e(msg: String?) = e(DEFAULT_TAG, msg)

    /** Logs a public API call with its parameters, named after the calling method. */
    fun iAPICallParameters(tag: String, msg: String?) {
        i(tag, "[API] ${callerName()}($msg)")
    }

    /** Logs what a public API call did or returned, named after the calling method. */
    fun iAPICallMessage(tag: String, msg: String?) {
        i(tag, "[API] ${callerName()}: $msg")
    }

    private fun callerName(): String {
        val frame = Throwable().stackTrace.firstOrNull { it.className != AbstractLogX::class.java.name }
        return frame?.methodName ?: "?"
    }

    private fun write(priority: Int, tag: String, msg: String?, throwable: Throwable?) {
        val text = if (throwable == null) msg.toString() else msg + "\n" + Log.getStackTraceString(throwable)
        Log.println(priority, tag, text)
        val file = logFile ?: return
        val level = "??VDIWE".getOrElse(priority) { 'I' }
        synchronized(lock) {
            try {
                file.parentFile?.mkdirs()
                if (file.length() >= maxSize) {
                    val old = File(file.path + ".1")
                    old.delete()
                    file.renameTo(old)
                }
                file.appendText("${timeFormat.format(Date())} $level/$tag: $text\n")
            } catch (e: Exception) {
                Log.w(DEFAULT_TAG, "log file write failed: ${e.message}")
            }
        }
    }

    private companion object {
        const val DEFAULT_TAG = "LogX"
        const val DEFAULT_MAX_SIZE = 1024L * 1024L
    }
}
