package io.agora.agoracore.rte2.pub.bean

import io.agora.agoracore.rte2.utils.LogX
import io.agora.core.common.http.bean.FcrRegion

/**
 * RTE INIT 参数
 */
open class AgoraRteEngineConfig(
        var appId: String,
        var userId: String,
        var rteRegion: FcrRegion, // rte region
        var rtcRegion: FcrRegion, // rtc region
        var rtmRegion: FcrRegion, // rtm region
        var rtmToken: String,
        var dualCameraVideoStreamConfig: AgoraRteDualVideoStreamConfig = AgoraRteDualVideoStreamConfig(), // 摄像头双流模式的基础配置
        var dualScreenVideoStreamConfig: AgoraRteDualVideoStreamConfig = AgoraRteDualVideoStreamConfig.createDefaultScreenConfig(), // 屏幕共享双流模式的基础配置
        var parameters: Map<String, Any>
) {
    // 音频配置
    var audioConfig = AgoraRteAudioConfig()

    // 日志路径
    val logFileFolderPath: String
        get() = LogX.getLogPath()
}
