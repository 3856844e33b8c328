/*
 * A deferred task that, when run, announces a locally removed extended data-sync type for a scene
 * through the synchronizer's forEachObserver.
 */
package io.agora.agoracore.rte2.internal

import io.agora.agoracore.rte2.internal.bean.AgoraRteExDataSyncTypeInfo

internal class LocalExDataSyncTypeRemovedDispatch(
    private val synchronizer: AgoraRteDataSynchronizer,
    private val sceneId:String,
    private val info:AgoraRteExDataSyncTypeInfo
) : ()->Unit {

    override fun invoke() {
        // Mirrors the added dispatch, but builds the removal call object instead.
        synchronizer.forEachObserver(LocalExDataSyncTypeRemovedObserverCall(sceneId,info))
    }

}
