package io.agora.agoracore.rte2.pub.bean

/**
 * 场景信息
 */
class AgoraRteSceneInfo {
    var sceneId: String = "" //频道id
    var sceneName: String = "" //频道名
    /**
     * Times stay 0 until assigned, so 0 also means unset.
     */
    var startTime: Long = 0 //频道直播的开始时间, 单位为毫秒。
    var createTime: Long = 0 //频道的创建时间, 单位为毫秒。
}
