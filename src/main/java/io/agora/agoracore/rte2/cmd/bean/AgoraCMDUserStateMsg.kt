/*
 * Reports a user's state and properties; connectorType defaults to null, and property values may
 * be null.
 */
package io.agora.agoracore.rte2.cmd.bean

class AgoraCMDUserStateMsg(
    val userUuid : String,
    val userName : String,
    val role : String,
    val connectorType : Int? = null,
    val userProperties : Map<String, Any?>,
    val operator : AgoraUserRes
)
