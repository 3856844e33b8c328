/*
 * Declares the scene callbacks a listener receives: messages, scene and user property changes,
 * remote users joining, leaving or being kicked out, stream changes, network and media statistics,
 * join results and user counts. Every method has an empty default body, so an implementer
 * overrides only the events it cares about. Most callbacks carry the scene id of the event, which
 * lets one observer serve several scenes.
 */
package io.agora.agoracore.rte2.observer

import io.agora.agoracore.rte2.cmd.bean.AgoraUserKickOutType
import io.agora.agoracore.rte2.cmd.bean.AgoraUserUpdatedEvent
import io.agora.agoracore.rte2.internal.bean.AgoraRtcNetworkStats
import io.agora.agoracore.rte2.internal.bean.AgoraRteMessage
import io.agora.agoracore.rte2.pub.bean.AgoraRteLocalAudioStats
import io.agora.agoracore.rte2.pub.bean.AgoraRteLocalVideoStats
import io.agora.agoracore.rte2.pub.bean.AgoraRteRemoteAudioStats
import io.agora.agoracore.rte2.pub.bean.AgoraRteRemoteVideoStats
import io.agora.agoracore.rte2.pub.bean.AgoraRteRole
import io.agora.agoracore.rte2.pub.bean.AgoraRteScenePropertiesDeletedEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteScenePropertiesUpdatedEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserJoinedEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserLeftEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserListPropertiesDeletedEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserListPropertiesUpdatedEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserPropertiesDeletedEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserPropertiesUpdatedEvent
import io.agora.core.common.error.AgoraRteError

/**
 * Also inherits the IAgoraDataSync contract, so implementing this interface means satisfying that
 * one as well.
 */
interface AgoraRteSceneObserver: IAgoraDataSync {
    fun onSceneMessageReceived(message: AgoraRteMessage, sceneId: String) {}

    /**
     * lastSceneProperties is nullable; implementers must handle the case where no previous
     * property map is supplied.
     */
    fun onScenePropertiesUpdated(sceneId: String, event: AgoraRteScenePropertiesUpdatedEvent, lastSceneProperties: Map<String, Any>?) {}

    fun onScenePropertiesDeleted(event: AgoraRteScenePropertiesDeletedEvent, sceneId: String) {}

    fun onUserPropertiesUpdated(event: AgoraRteUserPropertiesUpdatedEvent, sceneId: String) {}

    fun onUserPropertiesDeleted(event: AgoraRteUserPropertiesDeletedEvent, sceneId: String) {}

    /**
     * Deprecated callbacks keep empty defaults, so existing implementers still compile.
     */
    @Deprecated("接口不会再下发这种结构，有的话，让接口改")
    fun onUserListPropertiesUpdated(event: AgoraRteUserListPropertiesUpdatedEvent, sceneId: String) {}

    @Deprecated("接口不会再下发这种结构，有的话，让接口改")
    fun onUserListPropertiesDeleted(event: AgoraRteUserListPropertiesDeletedEvent, sceneId: String) {}

    fun onRemoteUsersJoined(events: List<AgoraRteUserJoinedEvent>, sceneId: String) {}

    fun onRemoteUsersLeft(events: List<AgoraRteUserLeftEvent>, sceneId: String) {}

    fun onUserKickedOut(sceneId: String, userInfo: AgoraRteUserInfo, type: AgoraUserKickOutType) {}

    /**
     * Takes roomId rather than sceneId, and as its first parameter, unlike most neighbouring
     * callbacks.
     */
    fun onUserUpdated(roomId: String, event: AgoraUserUpdatedEvent){}

    fun onStreamsAdded(events: List<AgoraRteStreamEvent>, sceneId: String) {}

    fun onStreamsRemoved(events: List<AgoraRteStreamEvent>, sceneId: String) {}

    fun onStreamsUpdated(events: List<AgoraRteStreamEvent>, sceneId: String) {}

    /**
     * txQuality and rxQuality arrive as raw Int values; sceneId comes last, after the stream id.
     */
    fun onNetworkQualityUpdated(streamId: String, txQuality: Int, rxQuality: Int, sceneId: String){}

    fun onNetworkStatsUpdated(stats: AgoraRtcNetworkStats, sceneId: String) {}

    fun onJoinSceneSuccess(sceneId: String) {}

    fun onJoinSceneFailure(error: AgoraRteError, sceneId: String) {}

    fun onLocalVideoStatsUpdated(sceneId: String, streamId: String, stats: AgoraRteLocalVideoStats) {}


    /**
     * Carries no scene id, so an observer joined to several scenes must map streamId back to its
     * scene itself.
     */
    fun onVideoStreamSizeChanged(streamId: String, width: Int, height: Int) {}

    fun onLocalAudioStatsUpdated(sceneId: String, streamId: String, stats: AgoraRteLocalAudioStats) {}

    fun onRemoteVideoStatsUpdated(sceneId: String, streamId: String, stats: AgoraRteRemoteVideoStats) { }

    fun onRemoteAudioStatsUpdated(sceneId: String, streamId: String, stats: AgoraRteRemoteAudioStats) { }

    fun onAllUserCountUpdated(sceneId: String, count: Int) { }

    /**
     * Reports a count for one role, whereas onAllUserCountUpdated reports the scene's overall
     * count.
     */
    fun onUserCountUpdatedByRole(sceneId: String, userRole: AgoraRteRole, count: Int) { }

}
