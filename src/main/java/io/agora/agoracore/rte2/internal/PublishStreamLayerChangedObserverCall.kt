/*
 * Forwards a scene id and its stream layer events list to onPublishStreamLayerChanged of the
 * observer it is invoked with.
 */
package io.agora.agoracore.rte2.internal

import io.agora.agoracore.rte2.observer.AgoraRteDataSynchronizerObserver
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamLayerEvent

internal class PublishStreamLayerChangedObserverCall(private val sceneId:String, val events: MutableList<AgoraRteStreamLayerEvent>):(AgoraRteDataSynchronizerObserver)->Unit {
    override fun invoke(observer: AgoraRteDataSynchronizerObserver) {
        observer.onPublishStreamLayerChanged(sceneId,events)
    }

}
