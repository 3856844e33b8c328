package io.agora.agoracore.rte2.cmd.bean

/**
 *
 * 禁用状态
 */
enum class AgoraUserKickOutType(val state: Int){
    // 取消
    CANCEL(0),
    // 永久
    FOREVER(1),
    // 仅一次
    ONCE(2);
}
