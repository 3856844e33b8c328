/*
 * Invoking this action tells the synchronizer's observers that remote users joined a scene, then
 * reports the scene's total user count.
 */
package io.agora.agoracore.rte2.internal

import io.agora.agoracore.rte2.pub.bean.AgoraRteUserJoinedEvent

internal class RemoteUsersJoinedAction(
    private val users: List<AgoraRteUserJoinedEvent>,
    private val dataSynchronizer: AgoraRteDataSynchronizer,
    private val sceneId: String
) : () -> Unit {

    override fun invoke() {
        //1. update joined users
        //2. update users count
        if (users.isNotEmpty()) {
            dataSynchronizer.forEachObserver {
                it.onRemoteUsersJoined(sceneId, users)
                // The count is read per observer, after its join callback; an empty batch skips
                // both calls.
                it.onAllUserCountUpdated(sceneId, dataSynchronizer.getUserList().size)
            }
        }
    }
}
