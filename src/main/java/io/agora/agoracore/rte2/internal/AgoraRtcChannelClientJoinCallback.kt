/*
 * Wraps a join callback so that either outcome first cancels the timeout task and then forwards
 * the same result or error. This order stops the timeout from also reporting after the real
 * outcome.
 */
package io.agora.agoracore.rte2.internal

import io.agora.agoracore.rte2.utils.AgoraRteDelayedTask
import io.agora.core.common.error.AgoraRteError
import io.agora.core.common.obs.AgoraCallback

private class AgoraRtcChannelClientJoinCallback(
    private val timeoutTask: AgoraRteDelayedTask,
    private val callback: AgoraCallback<Unit>): AgoraCallback<Unit> {

    override fun onSuccess(res: Unit?) {
        timeoutTask.cancel()
        callback.onSuccess(res)
    }

    override fun onFailure(error: AgoraRteError) {
        timeoutTask.cancel()
        callback.onFailure(error)
    }
}
