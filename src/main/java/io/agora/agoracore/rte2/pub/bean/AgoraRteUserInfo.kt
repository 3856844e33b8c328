/*
 * Public user info that passes each constructor argument unchanged to AgoraRtePrivateUserInfo and
 * adds only a readable toString.
 */
package io.agora.agoracore.rte2.pub.bean

open class AgoraRteUserInfo(
    userId: String,
    userName: String,
    role: AgoraRteRole,
    avatar: String?,
    connectorType: AgoraRteRoomConnectorType,
    platform: AgoraRtePlatform
) : AgoraRtePrivateUserInfo(
    userId,
    userName,
    role,
    avatar,
    connectorType,
    platform
) {

    /**
     * Avatar and platform are left out of the text; userProperties comes from the superclass.
     */
    override fun toString(): String {
        // The userId value is printed under the label userUuid.
        return "AgoraRteUserInfo(" +
                "userUuid=$userId" +
                ", userName='$userName'" +
                ", role='$role'" +
                ", connectorType=$connectorType" +
                "，userProperties=$userProperties" +
                ')'
    }
}
