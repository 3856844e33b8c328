/*
 * Gives every AgoraRteEngineObserver method an empty body in an open class, so subclasses override
 * only the callbacks they need.
 */
package io.agora.agoracore.rte2.observer

import io.agora.agoracore.rte2.internal.bean.AgoraRteMessage

open class AgoraRteEngineSimpleObserver:AgoraRteEngineObserver {
    override fun onPeerMessageReceived(message: AgoraRteMessage) {
    }

    override fun onChannelMessageReceived(message: String, channelId: String) {
    }

    override fun onUserTokenWillExpire() {
    }
}
