/*
 * Invoking this action tells the synchronizer's observers that remote users left a scene, then
 * reports the remaining user count.
 */
package io.agora.agoracore.rte2.internal

import io.agora.agoracore.rte2.pub.bean.AgoraRteUserLeftEvent

internal class RemoteUsersLeftAction(
    private val users: List<AgoraRteUserLeftEvent>,
    private val dataSynchronizer: AgoraRteDataSynchronizer,
    private val sceneId: String
) : () -> Unit {

    override fun invoke() {
        //1. update users left
        //2. update users count
        if (users.isNotEmpty()) {
            dataSynchronizer.forEachObserver {
                it.onRemoteUsersLeft(sceneId, users)
                // The size is read per observer after its leave callback; an empty batch sends
                // neither.
                it.onAllUserCountUpdated(sceneId, dataSynchronizer.getUserList().size)
            }
        }
    }
}
