/*
 * Invoking this action reads the remote user's "dirty.state" property, maps it to a kick-out type,
 * and passes a UserKickedOutNotifier carrying the scene, user and type to the synchronizer's
 * observers.
 */
package io.agora.agoracore.rte2.internal

import io.agora.agoracore.rte2.cmd.bean.AgoraUserKickOutType
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserInfo

internal class RemoteUserPropertiesUpdatedAction(
    private val changedProperties: Map<String, Any>,
    private val dataSynchronizer: AgoraRteDataSynchronizer,
    private val sceneId: String,
    private val userInfo: AgoraRteUserInfo
) : () -> Unit {

    override fun invoke() {
        // A missing key or a non-number value gives null, which falls through to CANCEL.
        val dirtyState = (changedProperties["dirty.state"] as? Number)?.toInt()
        // Only exact state-code matches pick FOREVER or ONCE; any other integer also gives CANCEL.
        val dirtyStateEnum = when (dirtyState) {
            AgoraUserKickOutType.FOREVER.state -> AgoraUserKickOutType.FOREVER
            AgoraUserKickOutType.ONCE.state -> AgoraUserKickOutType.ONCE
            else -> AgoraUserKickOutType.CANCEL
        }
        dataSynchronizer.forEachObserver(UserKickedOutNotifier(sceneId, userInfo, dirtyStateEnum))
    }

}
