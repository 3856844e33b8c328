/*
 * Invoking this action forwards a scene's user sync events to the synchronizer's observers,
 * unfiltered and even when the list is empty.
 */
package io.agora.agoracore.rte2.internal

import io.agora.agoracore.rte2.internal.bean.AgoraRteUserBaseSyncedEvent

internal class RemoteUsersSyncedAction(
    private val dataSynchronizer: AgoraRteDataSynchronizer,
    private val sceneId: String,
    private val events: List<AgoraRteUserBaseSyncedEvent>
) : () -> Unit {
    override fun invoke() {
        dataSynchronizer.forEachObserver {
            it.onRemoteUsersSynced(sceneId, events)
        }
    }
}
