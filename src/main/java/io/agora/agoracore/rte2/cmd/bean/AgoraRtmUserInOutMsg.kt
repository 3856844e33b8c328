/*
 * Bundles a user in/out notice: a total, replaceable online and offline user lists, and an
 * optional map from role name to integer.
 */
package io.agora.agoracore.rte2.cmd.bean

class AgoraRtmUserInOutMsg(val total: Int,
                           var onlineUsers: List<AgoraOnlineUserInfo>,
                           var offlineUsers: List<AgoraOfflineUserInfo>,
                           val roleDetails: Map<String, Int>?)
