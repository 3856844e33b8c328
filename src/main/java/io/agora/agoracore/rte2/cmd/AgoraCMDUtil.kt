/*
 * Holds command id strings and message type codes shared by message handling, plus a check for
 * call signalling commands.
 */
package io.agora.agoracore.rte2.cmd

object AgoraCMDUtil {
    const val CUSTOM_CMD_ID = "101"
    const val PEER_START_CMD_ID = "1001"
    const val PEER_RESPONSE_CMD_ID = "1002"
    const val PEER_ROOM_SWITCH_CMD_ID = "1100"

    /**
     * 点对点消息
     */
    const val MESSAGE_TYPE_PEER = 0

    /**
     * 频道消息
     */
    const val MESSAGE_TYPE_CHANNEL = 1

    // Call 相关的信令
    const val CALL_CALLING = "2001"
    const val CALL_END = "2002"
    const val CALL_RINGING = "2003"

    /**
     * Compares by string equality, so a null or unknown cmd returns false.
     */
    fun isCallCMD(cmd: String?) = CALL_CALLING == cmd || CALL_END == cmd || CALL_RINGING == cmd

}
