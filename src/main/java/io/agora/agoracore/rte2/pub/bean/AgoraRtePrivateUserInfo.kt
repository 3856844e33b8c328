/*
 * Extends the base user info with a mutable map of custom properties and a user token, both
 * starting empty. All constructor arguments are passed unchanged to AgoraBaseUserInfo.
 */
package io.agora.agoracore.rte2.pub.bean

/**
 * 本地用户
 */
open class AgoraRtePrivateUserInfo constructor(
    /**
     * 参与者ID
     */
    userId: String,
    /**
     * 参与者名称
     */
    userName: String,
    /**
     * 参与者角色
     */
    role: AgoraRteRole,
    /**
     * 参与者头像
     */
    avatar: String?,
    /**
     * 连接器类型
     */
    connectorType: AgoraRteRoomConnectorType,
    /**
     * 参与者平台
     */
    platform: AgoraRtePlatform,
) :
    AgoraBaseUserInfo(userId, userName, role, avatar, connectorType, platform) {

    /**
     * 用户自定义属性，非必需
     */
    var userProperties: MutableMap<String, Any>? = mutableMapOf()
        get() {
            // Callers may assign null, but the getter then replaces it with a fresh empty map and
            // keeps it, so a read returns an empty map rather than null.
            if (field == null) {
                field = mutableMapOf()
            }
            return field
        }

    /**
     * 用户Token，非必需
     */
    var userToken: String = ""

}
