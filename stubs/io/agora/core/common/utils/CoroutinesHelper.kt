/*
 * Stand-in for the common library's thread helpers (io.agora.core.common, not served here).
 */
package io.agora.core.common.utils

import android.os.Handler
import android.os.Looper
import io.agora.core.common.log.LogX
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object CoroutinesHelper {
    private val background = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, e ->
            LogX.e("CoroutinesHelper", "runThread block failed", e)
        }
    )

    /** Posts block to the main looper; it runs later even when called on the main thread. */
    fun runMainThread(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    /** Runs block on a background thread; an exception it throws is logged. */
    fun runThread(block: () -> Unit) {
        background.launch { block() }
    }
}
