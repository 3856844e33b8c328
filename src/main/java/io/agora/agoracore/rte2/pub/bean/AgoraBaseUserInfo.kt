/*
 * Describes a user by id, name, role, avatar, connector type and platform, and keeps that user's
 * published streams in a map keyed by string.
 */
package io.agora.agoracore.rte2.pub.bean

import java.util.concurrent.ConcurrentHashMap

open class AgoraBaseUserInfo(
    var userId: String,
    var userName: String,
    var role: AgoraRteRole,
    var avatar: String?,
    var connectorType: AgoraRteRoomConnectorType,
    var platform: AgoraRtePlatform,
) {

    /**
     * A concurrent map, so several threads can read and write it without outside locking; equals,
     * hashCode and toString ignore it.
     */
    val publishStreamInfoMap: ConcurrentHashMap<String, AgoraRtePublishStreamInfo> = ConcurrentHashMap()

    /**
     * Only userId counts, so hash sets and maps treat same-id users as one; changing userId while
     * stored breaks lookups.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is AgoraBaseUserInfo) {
            other.userId == userId
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        return userId.hashCode()
    }

    override fun toString(): String {
        return "AgoraBaseUserInfo(userId='$userId', userName='$userName', role=$role)"
    }

}
