package io.agora.agoracore.rte2.pub.bean

/**
 * 媒体源状态
 */
enum class AgoraRteMediaSourceState constructor(val value: Int) {
    /**
     * 错误状态
     */
    ERROR(-1),

    /**
     * 关闭状态
     */
    CLOSE(0),

    /**
     * 打开状态
     */
    OPEN(1)
}
