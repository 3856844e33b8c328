/*
 * Reports a changed stream with the user who changed it, if any, and an optional mutable map
 * describing the cause.
 */
package io.agora.agoracore.rte2.pub.bean

data class AgoraRteStreamEvent(
    /**
     * 流属性变更后的对象
     * */
    val modifiedStream: AgoraRteStreamInfo,
    /**
     * 变更操作者
     * */
    val operatorUser: AgoraBaseUserInfo?,
    /**
     * 事件描述字段
     * */
    var cause: Map<String, Any>? = null
)
