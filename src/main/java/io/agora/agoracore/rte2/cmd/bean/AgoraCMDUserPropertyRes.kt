/*
 * Adds fromUser to a room property change; the other four arguments pass unchanged to
 * AgoraCMDRoomPropertyRes.
 */
package io.agora.agoracore.rte2.cmd.bean

class AgoraCMDUserPropertyRes(
    val fromUser : AgoraUserRes,
    action : Int,
    changeProperties : Map<String, Any>,
    cause : Map<String, Any>?,
    operator : AgoraUserRes?
) : AgoraCMDRoomPropertyRes(action, changeProperties, cause, operator)
