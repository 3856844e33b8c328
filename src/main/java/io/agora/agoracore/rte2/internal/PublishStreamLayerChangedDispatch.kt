/*
 * Records each event's stream layer bit mask in the synchronizer's streamLayerConfigs under its
 * stream id, then announces all the events to observers.
 */
package io.agora.agoracore.rte2.internal

import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamLayer
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamLayerEvent
import io.agora.agoracore.rte2.utils.LogX

internal class PublishStreamLayerChangedDispatch(private val events: MutableList<AgoraRteStreamLayerEvent>, private val synchronizer: AgoraRteDataSynchronizer, private val sceneId: String):() -> Unit {

    override fun invoke() {
        events.forEach {
            // A mask of zero or below is never stored; for example, a mask of 0 or -1 is saved as
            // the LOW layer value instead.
            if(it.streamLayersBitMask <= 0){
                synchronizer.streamLayerConfigs[it.streamId] = AgoraRteStreamLayer.LOW.layer
            } else{
                synchronizer.streamLayerConfigs[it.streamId] = it.streamLayersBitMask
            }
            // The whole map is logged after each single update.
            LogX.i("AgoraRteDataSynchronizer","update streamLayerConfigs:${synchronizer.streamLayerConfigs}")
        }
        // Observers are notified only after every config is written, so they see the updated map;
        // they still receive the raw events, including any non-positive masks.
        synchronizer.forEachObserver(PublishStreamLayerChangedObserverCall(sceneId,events))

    }

}
