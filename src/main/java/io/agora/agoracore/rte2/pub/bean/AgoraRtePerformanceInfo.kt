package io.agora.agoracore.rte2.pub.bean

/**
 * 设备性能信息
 */
data class AgoraRtePerformanceInfo constructor(
    /**
     * CPU 总使用率。
     */
    var cpuTotalUsage: Double = 0.0,
    /**
     * SDK 的 CPU 使用率。
     */
    var cpuAppUsage: Double = 0.0,
    /**
     * 当前 APP 使用率。
     */
    var memoryAppUsageRatio: Double = 0.0,
    /**
     * 总的使用率。
     */
    var memoryTotalUsageRatio: Double = 0.0,
    /**
     * 当前 APP 使用的内存
     */
    var memoryAppUsageInKbytes: Int = 0
)
