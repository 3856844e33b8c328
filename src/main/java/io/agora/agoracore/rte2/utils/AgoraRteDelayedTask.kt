/*
 * Runs a listener once after a delay, ten seconds by default, on the main thread through a Handler
 * bound to the main Looper.
 */
package io.agora.agoracore.rte2.utils

import android.os.Handler
import android.os.Looper
import androidx.annotation.UiThread

internal class AgoraRteDelayedTask(val delayMillis: Long = 10000L) {

    private val handler = Handler(Looper.getMainLooper())

    fun execute(listener: AgoraRteDelayedListener) {
        handler.postDelayed({
            listener.onExecuted()
        }, delayMillis)
    }

    fun cancel() {
        // Passing null clears every callback this private handler holds, so all pending executions
        // are dropped.
        handler.removeCallbacksAndMessages(null)
    }

    interface AgoraRteDelayedListener {
        @UiThread
        fun onExecuted()
    }
}
