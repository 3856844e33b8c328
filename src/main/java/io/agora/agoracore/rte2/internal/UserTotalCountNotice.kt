/*
 * Per-observer callback that hands the scene id and total user count to onAllUserCountUpdated,
 * holding no state of its own.
 */
package io.agora.agoracore.rte2.internal

import io.agora.agoracore.rte2.observer.AgoraRteDataSynchronizerObserver

internal class UserTotalCountNotice(
    private val sceneId: String,
    private val total: Int
) : (AgoraRteDataSynchronizerObserver) -> Unit {
    override fun invoke(it: AgoraRteDataSynchronizerObserver) {
        it.onAllUserCountUpdated(
            sceneId,
            total
        )
    }
}
