/*
 * Adapts room-property callbacks from the parse manager into observer notifications for one scene:
 * each update or deletion is posted to the main thread, where the synchronizer's observers receive
 * it tagged with this sceneId.
 */
package io.agora.agoracore.rte2.internal

import io.agora.agoracore.rte2.cmd.manager.AgoraParseRoomManager
import io.agora.agoracore.rte2.pub.bean.AgoraRteScenePropertiesDeletedEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteScenePropertiesUpdatedEvent
import io.agora.core.common.utils.CoroutinesHelper

class RoomPropertyChangedCallback(
    private val dataSynchronizer: AgoraRteDataSynchronizer,
    private val sceneId: String
) : AgoraParseRoomManager.AgoraRoomPropertiesCallback {

    override fun onScenePropertiesUpdated(
        event: AgoraRteScenePropertiesUpdatedEvent,
        lastSceneProperties: Map<String, Any>?
    ) {
        CoroutinesHelper.runMainThread {
            dataSynchronizer.forEachObserver {
                // A null previous-properties map becomes an empty mutable map, so observers never
                // receive null here.
                it.onScenePropertiesUpdated(sceneId, event, lastSceneProperties ?: mutableMapOf())
            }
        }
    }

    override fun onScenePropertiesDeleted(event: AgoraRteScenePropertiesDeletedEvent) {
        CoroutinesHelper.runMainThread {
            dataSynchronizer.forEachObserver {
                it.onScenePropertiesDeleted(sceneId, event)
            }
        }
    }
}
