/*
 * Lists why a user was updated, each reason with a fixed integer code.
 */
package io.agora.agoracore.rte2.cmd.bean

enum class  AgoraUserUpdatedReason(val value:Int) {
    NAME(1),
    ROLE(2)
}
