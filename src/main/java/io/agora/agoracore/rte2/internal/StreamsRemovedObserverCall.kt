/*
 * Forwards a scene id and its removed stream events list to onStreamsRemoved of the observer it is
 * invoked with.
 */
package io.agora.agoracore.rte2.internal

import io.agora.agoracore.rte2.observer.AgoraRteDataSynchronizerObserver
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamEvent

internal class StreamsRemovedObserverCall(private val sceneId:String,private val streamEvents:MutableList<AgoraRteStreamEvent>):(AgoraRteDataSynchronizerObserver)->Unit {
    override fun invoke(observer: AgoraRteDataSynchronizerObserver) {
        observer.onStreamsRemoved(sceneId,streamEvents)
    }

}
