/*
 * A deferred task that, when run, reports one batch of stream additions through the synchronizer's
 * observers, using up to three separate callbacks.
 */
package io.agora.agoracore.rte2.internal

import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamEvent
import java.util.ArrayList

internal class RemoteStreamsAddedDispatch(private val events:ArrayList<AgoraRteStreamEvent>,private val synchronizer: AgoraRteDataSynchronizer, private val localStreams:ArrayList<AgoraRteStreamEvent>,private val remoteStreams:ArrayList<AgoraRteStreamEvent>,private val sceneId:String)
    :()->Unit{

    override fun invoke() {
        // Each list is reported only if it has items, so an empty list triggers no callback. The
        // order is fixed: all events first, then local streams, then remote streams.
        if(!events.isNullOrEmpty()) {
            synchronizer.forEachObserver(StreamsAddedObserverCall(sceneId,events))
        }
        if(!localStreams.isNullOrEmpty()){
            synchronizer.forEachObserver(LocalStreamsAddedObserverCall(sceneId,localStreams))
        }
        if(!remoteStreams.isNullOrEmpty()){
            synchronizer.forEachObserver(RemoteStreamsAddedObserverCall(sceneId,remoteStreams))
        }
    }

}
