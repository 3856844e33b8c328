package io.agora.agoracore.rte2.pub.bean

/**
 * 尺寸（宽、高）
 */
data class AgoraSize(val width: Int,
                     val height: Int
)
