/*
 * Holds a scene id and one event for properties updated across a user list. When called with an
 * observer, it passes both, unchanged, to that observer's onUserListPropertiesUpdated callback.
 */
package io.agora.agoracore.rte2.internal

import io.agora.agoracore.rte2.observer.AgoraRteDataSynchronizerObserver
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserListPropertiesUpdatedEvent

internal class UserListPropertiesUpdatedNotifier(
    private val sceneId: String,
    private val event: AgoraRteUserListPropertiesUpdatedEvent
) : (AgoraRteDataSynchronizerObserver) -> Unit {

    override fun invoke(observer: AgoraRteDataSynchronizerObserver) {
        observer.onUserListPropertiesUpdated(sceneId,event)
    }
}
