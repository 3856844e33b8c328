/*
 * Holds one user's entry in AgoraCMDUserSubscription: identity, role, a streamUuid with its
 * subscribe value, and the user's streams.
 */
package io.agora.agoracore.rte2.cmd.bean

/**
 * As a data class, its equality and copy cover all eight fields.
 */
data class AgoraCMDUserSubscriptionUserInfo(
    val userUuid : String,
    val userName : String,
    val role : String,
    val connectorType : Int? = null,
    val streamUuid : String,
    val subscribe : Int,
    val userProperties : Map<String, Any>?,
    val streams : List<AgoraBaseStreamRes>
)
