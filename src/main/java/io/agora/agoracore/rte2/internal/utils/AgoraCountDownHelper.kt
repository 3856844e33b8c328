/*
 * Runs a callback once after a delay on a background coroutine; every start cancels the pending
 * countdown, so only the latest one can fire.
 */
package io.agora.agoracore.rte2.internal.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AgoraCountDownHelper {

    private var job: Job? = null

    fun startCountDown(time: Long, callback: () -> Unit) {
        stopCountDown()
        val scope = CoroutineScope(Dispatchers.Default)
        job = scope.launch {
            delay(time)
            // Runs on a Dispatchers.Default thread, not the main thread.
            callback.invoke()
        }
    }

    fun stopCountDown() {
        job?.cancel()
        job = null
    }

}
