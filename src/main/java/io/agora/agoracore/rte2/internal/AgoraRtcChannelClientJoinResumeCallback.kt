/*
 * Turns the callback-based join into a suspended result, and the continuation always resumes
 * successfully. It carries the error on failure or null on success, so null means the join worked.
 */
package io.agora.agoracore.rte2.internal

import io.agora.core.common.error.AgoraRteError
import io.agora.core.common.obs.AgoraCallback
import kotlinx.coroutines.CancellableContinuation

private class AgoraRtcChannelClientJoinResumeCallback(
    private val coroutine: CancellableContinuation<AgoraRteError?>
): AgoraCallback<Unit> {
    override fun onFailure(error: AgoraRteError) {
        // A continuation throws if it is resumed twice, so each instance must get at most one
        // callback.
        coroutine.resumeWith(Result.success(error))
    }

    override fun onSuccess(res: Unit?) {
        coroutine.resumeWith(Result.success(null))
    }

}
