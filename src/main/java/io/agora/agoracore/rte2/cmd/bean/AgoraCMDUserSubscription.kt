/*
 * Lists users whose subscription changed, with one operator and cause for the whole list;
 * roleDetails may be null.
 */
package io.agora.agoracore.rte2.cmd.bean

data class AgoraCMDUserSubscription(
    val users : List<AgoraCMDUserSubscriptionUserInfo>,
    val operator : AgoraUserRes,
    val cause : Map<String, Any>,
    val roleDetails : Map<String, Int>?
)
