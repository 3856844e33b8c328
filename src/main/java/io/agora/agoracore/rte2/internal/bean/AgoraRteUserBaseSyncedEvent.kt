/*
 * A user that the local user started or stopped syncing (user-updated CMD), with the user who
 * made the change when the message names one.
 */
package io.agora.agoracore.rte2.internal.bean

import io.agora.agoracore.rte2.pub.bean.AgoraBaseUserInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserInfo

data class AgoraRteUserBaseSyncedEvent(
    val modifiedUser: AgoraRteUserInfo,
    val operatorUser: AgoraBaseUserInfo?
)
