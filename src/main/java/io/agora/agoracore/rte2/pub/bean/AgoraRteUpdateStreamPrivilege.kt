/*
 * Holds separate video and audio privilege operations for one update.
 */
package io.agora.agoracore.rte2.pub.bean

data class AgoraRteUpdateStreamPrivilege(
    val videoPrivilege: AgoraRteStreamPrivilegeOperation,
    val audioPrivilege: AgoraRteStreamPrivilegeOperation,
)
