/*
 * Change to a stream's video or audio publish privilege: HAS_PRIVILEGE sends state 1,
 * NO_PRIVILEGE state 0, and NO_CHANGE leaves that state out of the request.
 */
package io.agora.agoracore.rte2.pub.bean

enum class AgoraRteStreamPrivilegeOperation {
    HAS_PRIVILEGE,
    NO_PRIVILEGE,
    NO_CHANGE
}
