/*
 * Tells the observer it is invoked with that the local user joined the given scene.
 */
package io.agora.agoracore.rte2.internal

import io.agora.agoracore.rte2.observer.AgoraRteDataSynchronizerObserver

internal class LocalUsersJoinedObserverCall(val sceneId:String):(AgoraRteDataSynchronizerObserver)->Unit {
    override fun invoke(observer: AgoraRteDataSynchronizerObserver) {
        observer.onLocalUserJoined(sceneId)
    }

}
