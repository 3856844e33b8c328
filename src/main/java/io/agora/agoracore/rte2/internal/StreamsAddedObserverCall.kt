/*
 * Forwards a scene id and the full list of added stream events to onStreamsAdded of the observer
 * it is invoked with.
 */
package io.agora.agoracore.rte2.internal

import io.agora.agoracore.rte2.observer.AgoraRteDataSynchronizerObserver
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamEvent
import java.util.ArrayList

internal class StreamsAddedObserverCall(private val sceneId:String,private val events:ArrayList<AgoraRteStreamEvent>):(AgoraRteDataSynchronizerObserver)->Unit {
    override fun invoke(observer: AgoraRteDataSynchronizerObserver) {
        observer.onStreamsAdded(sceneId,events)
    }

}
