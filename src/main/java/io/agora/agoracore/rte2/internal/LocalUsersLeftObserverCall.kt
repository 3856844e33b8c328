/*
 * Tells the observer it is invoked with that the local user left the given scene, along with the
 * reason for leaving.
 */
package io.agora.agoracore.rte2.internal

import io.agora.agoracore.rte2.cmd.bean.AgoraUserLeftReason
import io.agora.agoracore.rte2.observer.AgoraRteDataSynchronizerObserver

internal class LocalUsersLeftObserverCall(val sceneId:String,val reason: AgoraUserLeftReason):(AgoraRteDataSynchronizerObserver)->Unit {
    override fun invoke(observer: AgoraRteDataSynchronizerObserver) {
        observer.onLocalUserLeft(sceneId,reason)
    }

}
