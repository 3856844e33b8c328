/*
 * Carries one user update: the user who made the change, the users changed, and the reason.
 */
package io.agora.agoracore.rte2.cmd.bean

import io.agora.agoracore.rte2.pub.bean.AgoraRteUserInfo

data class AgoraUserUpdatedEvent(
    public var operatorUser: AgoraRteUserInfo?,
    public var modifiedUser: List<AgoraRteUserInfo>,
    public var reason:AgoraUserUpdatedReason
)
