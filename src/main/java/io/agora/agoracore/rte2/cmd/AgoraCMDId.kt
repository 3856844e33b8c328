package io.agora.agoracore.rte2.cmd

/**
 * RTM 消息的 CMD 类型
 */
enum class AgoraCMDId (var value: Int) {

    /* ----- room property ----- */

    /**
     * 实时更新房间属性变化的事件
     */
    RoomPropertyChanged(4),

    /**
     * 房间属性变化的事件
     */
    RoomPropertiesChanged(5),

    /* ----- user ----- */

    /**
     * 用户加入房间或者离开房间的事件
     */
    UserJoinOrLeave(20),

    /**
     * 用户修改名字的事件
     */
    UserNameChanged(21),

    /**
     * 用户属性变化的事件
     *
     * @deprecated 弃用
     */
    @Deprecated("弃用")
    UserPropertyChanged(22),

    /**
     * 用户属性变化的事件
     */
    UserPropertiesChanged(23),

    /**
     * 用户角色变化的事件
     */
    UserRoleChanged(24),

    /**
     * 用户私有属性变化的事件
     */
    UserPrivatePropertiesChanged(26),

    /**
     * Stream Layer 更新事件
     */
    LayerUpdated(27),

    /**
     * Wire id 28. Ids are not contiguous (25 and 42 are skipped), so a new entry needs an unused
     * number and existing values must not change.
     */
    UserUpdated(28),

    /**
     * 用户推流的事件
     */
    StreamStateChange(40),

    /**
     * 多个用户推流的事件
     */
    StreamsStateChange(41),

    /**
     * flex流操作
     */
    StreamLayer(43),

    /**
     * 用户信息的事件
     */
    CustomMsgReceived(99),

    /**
     * 点对点消息, 由 RTM 收发
     */
    PeerMsgReceived(101),
}
