/*
 * Mutable record for one stream's publishing, pairing its video and audio sources with the RTC
 * connection and ChannelMediaOptions used to publish them. For each source it keeps an id, a type,
 * an open or closed state and a published flag. Every field has a default, so an item can be built
 * empty and filled in as sources open and the connection joins. As a data class, its equality and
 * copy cover every field.
 */
package io.agora.agoracore.rte2.internal.bean

import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioSourceType
import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioType
import io.agora.agoracore.rte2.pub.bean.AgoraRteMediaSourceState
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoCodecType
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoSourceType
import io.agora.rtc2.ChannelMediaOptions
import io.agora.rtc2.RtcConnection

/**
 * Source states start at CLOSE and source types at CAMERA and MIC. Both published flags,
 * connectionIsJoin, isMainConnection and executeSuccess start false. The ids, token, audioType,
 * connection, mediaOption, videoStreamIndex and codec stay null until set.
 */
data class AgoraRtcStreamPublishItem(
    var videoHasPublished: Boolean = false,               //视频通道是否已发布
    var audioHasPublished: Boolean = false,               //音频通道是否已发布

    var videoSourceId: String? = null,                    //视频数据源 id
    var audioSourceId: String? = null,                    //音频数据源 id

    var token: String? = null,
    var videoSourceType: AgoraRteVideoSourceType = AgoraRteVideoSourceType.CAMERA,          //视频源类型
    var audioSourceType: AgoraRteAudioSourceType = AgoraRteAudioSourceType.MIC,             //音频源类型
    var audioType: AgoraRteAudioType? = null,                          //音频类型

    var videoSourceState: AgoraRteMediaSourceState = AgoraRteMediaSourceState.CLOSE,      //视频源状态
    var audioSourceState: AgoraRteMediaSourceState = AgoraRteMediaSourceState.CLOSE,      //音频源状态

    var connection: RtcConnection? = null,                               //连接节点
    var isMainConnection: Boolean = false,                               //是否为主节点
    var mediaOption: ChannelMediaOptions? = null,                        //节点选项
    var connectionIsJoin: Boolean = false,

    var videoStreamIndex: Boolean? = null,
    var executeSuccess: Boolean = false,

    var codec:AgoraRteVideoCodecType? = null
)
