/*
 * Runs as a no-argument function that wraps the scene, the user event and the data layer in a
 * UserUpdatedNotice and gives it to forEachObserver without filtering.
 */
package io.agora.agoracore.rte2.internal

import io.agora.agoracore.rte2.cmd.bean.AgoraUserUpdatedEvent
import io.agora.agoracore.rte2.utils.AgoraDataLayer

internal class UserUpdatedTask(
    private val synchronizer: AgoraRteDataSynchronizer,
    private val sceneId: String,
    private val event: AgoraUserUpdatedEvent,
    private val layer: AgoraDataLayer
) : () -> Unit {
    override fun invoke() {
        synchronizer.forEachObserver(
            UserUpdatedNotice(
                sceneId,
                event,
                layer
            )
        )
    }
}
