/*
 * Holds a scene id and one event for properties deleted across a user list. When called with an
 * observer, it passes both, unchanged, to that observer's onUserListPropertiesDeleted callback.
 */
package io.agora.agoracore.rte2.internal

import io.agora.agoracore.rte2.observer.AgoraRteDataSynchronizerObserver
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserListPropertiesDeletedEvent

internal class UserListPropertiesDeletedNotifier(
    private val sceneId: String,
    private val event: AgoraRteUserListPropertiesDeletedEvent
) : (AgoraRteDataSynchronizerObserver) -> Unit {

    override fun invoke(observer: AgoraRteDataSynchronizerObserver) {
        observer.onUserListPropertiesDeleted(sceneId,event)
    }
}
