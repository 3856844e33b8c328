/*
 * Codes why a user left: 1 means they left the room and 2 means they were kicked out.
 */
package io.agora.agoracore.rte2.cmd.bean

enum class AgoraUserLeftReason(val value: Int){
    LEAVEROOM(1),
    KICKOUT(2);
}
