/*
 * Per-observer half of UserUpdatedTask: when invoked with an observer, it passes the scene id,
 * event and layer unchanged to onUserUpdated, so each observer receives identical arguments.
 */
package io.agora.agoracore.rte2.internal

import io.agora.agoracore.rte2.cmd.bean.AgoraUserUpdatedEvent
import io.agora.agoracore.rte2.observer.AgoraRteDataSynchronizerObserver
import io.agora.agoracore.rte2.utils.AgoraDataLayer

internal class UserUpdatedNotice(
    private val sceneId: String,
    private val event: AgoraUserUpdatedEvent,
    private val layer: AgoraDataLayer
) : (AgoraRteDataSynchronizerObserver) -> Unit {
    override fun invoke(it: AgoraRteDataSynchronizerObserver) {
        it.onUserUpdated(
            sceneId,
            event,
            layer
        )
    }
}
