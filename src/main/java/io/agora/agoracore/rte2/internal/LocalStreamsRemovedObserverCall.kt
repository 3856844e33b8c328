/*
 * Captures a scene id and the list of local stream events, and passes that same list instance to
 * onLocalStreamsRemoved of each observer it is invoked with.
 */
package io.agora.agoracore.rte2.internal

import io.agora.agoracore.rte2.observer.AgoraRteDataSynchronizerObserver
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamEvent
import java.util.ArrayList

internal class LocalStreamsRemovedObserverCall(private val sceneId:String,private val localStreams:ArrayList<AgoraRteStreamEvent>):(AgoraRteDataSynchronizerObserver)->Unit {
    override fun invoke(observer: AgoraRteDataSynchronizerObserver) {
        observer.onLocalStreamsRemoved(sceneId,localStreams)
    }

}
