/*
 * Forwards a scene id and its remote stream events to onRemoteStreamsAdded of the observer it is
 * invoked with.
 */
package io.agora.agoracore.rte2.internal

import io.agora.agoracore.rte2.observer.AgoraRteDataSynchronizerObserver
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamEvent
import java.util.ArrayList

internal class RemoteStreamsAddedObserverCall(private val sceneId:String,private val remoteStreams:ArrayList<AgoraRteStreamEvent>):(AgoraRteDataSynchronizerObserver)->Unit {
    override fun invoke(observer: AgoraRteDataSynchronizerObserver) {
        observer.onRemoteStreamsAdded(sceneId,remoteStreams)
    }

}
