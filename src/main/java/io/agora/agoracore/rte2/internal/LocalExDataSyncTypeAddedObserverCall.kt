/*
 * Holds a scene id and the added extended data-sync type info, and forwards both to
 * onLocalExDataSyncTypeAdded of whichever observer it is invoked with.
 */
package io.agora.agoracore.rte2.internal

import io.agora.agoracore.rte2.internal.bean.AgoraRteExDataSyncTypeInfo
import io.agora.agoracore.rte2.observer.AgoraRteDataSynchronizerObserver

internal class LocalExDataSyncTypeAddedObserverCall(
    private val sceneId:String,
    private val info: AgoraRteExDataSyncTypeInfo
):(AgoraRteDataSynchronizerObserver)->Unit {
    override fun invoke(observer: AgoraRteDataSynchronizerObserver) {
        observer.onLocalExDataSyncTypeAdded(sceneId,info)
    }

}
