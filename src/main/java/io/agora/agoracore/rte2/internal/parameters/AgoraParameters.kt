/*
 * Mutable settings holder for access-point selection: domain and IP lists for rtc and rtm, a
 * detection timeout and redetect flag, internal and external access-point configs that default to
 * an empty id and list, and domain-limit and cloud-proxy switches.
 */
package io.agora.agoracore.rte2.internal.parameters

import io.agora.agoracore.rte2.internal.bean.AgoraRtcAccessPointConfig
import io.agora.agoracore.rte2.utils.AgoraRteConstants

data class AgoraParameters(
    var rtc: ArrayList<String> = ArrayList(),
    var rtm: ArrayList<String> = ArrayList(),
    var rteIpList: ArrayList<String> = ArrayList(),
    var rtmIpList: ArrayList<String> = ArrayList(),
    var apDetectTimeout: Int = AgoraRteConstants.AP_DETECT_TIMEOUT,
    var isRedetect: Boolean = true,

    var internalRtcConfig: AgoraRtcAccessPointConfig = AgoraRtcAccessPointConfig("", ArrayList()),
    var externalRtcConfig: AgoraRtcAccessPointConfig = AgoraRtcAccessPointConfig("", ArrayList()),

    var rtcDomainLimit: Boolean = false,
    var rtmDomainLimit: Boolean = false,
    var rtcCloudProxy: Boolean = false,
    var rtcCloudProxyType: Int = 0,
    var rtmCloudProxy: Boolean = false
)
