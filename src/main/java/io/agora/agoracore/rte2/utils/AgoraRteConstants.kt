/*
 * Gathers string keys for module names (rte, rtm, rtc, easemob), network-probe lists and
 * configuration fields, plus two numeric defaults. Being internal, these are visible only inside
 * this module. AP_DETECT_TIMEOUT is an Int, while RTE_DISCONNECTED_TIMEOUT is a Long.
 */
package io.agora.agoracore.rte2.utils

internal object AgoraRteConstants {

    /**
     * RTE模块名称
     */
    const val KEY_RTE = "rte"

    /**
     * RTM模块名称
     */
    const val KEY_RTM = "rtm"

    /**
     * RTC模块名称
     */
    const val KEY_RTC = "rtc"

    /**
     * EASEMOB模块名称
     */
    const val KEY_EASEMOB = "easemob"

    /**
     * ap探测超时时间
     */
    const val KEY_AP_DETECT_TIMEOUT = "apDetectTimeout"

    /**
     * 默认 ap 探测超时时间
     */
    const val AP_DETECT_TIMEOUT = 300

    /**
     * RTE断开超时时间
     */
    const val RTE_DISCONNECTED_TIMEOUT = 300000L

    /**
     * rtm网络探测列表字段名称
     */
    const val KEY_RTM_IP_LIST = "rtmIpList"

    /**
     * rte网络探测列表字段名称
     */
    const val KEY_RTE_IP_LIST = "rteIpList"

    /**
     * 内网rtc的配置
     */
    const val KEY_INTERNAL_RTC_CONFIG = "rtcInternalApConfig"

    /**
     * 外网rtc的配置
     */
    const val KEY_EXTERNAL_RTC_CONFIG = "rtcExternalApConfig"

    /**
     * AgoraRteService重新探测关键字
     */
    const val KEY_REDETECT = "redetect"

    /**
     * token日志上传的环境
     */
    const val KEY_PRIVATE_LOG = "env"

    /**
     * These four keys match their own names in camel case, minus any KEY_ prefix.
     */
    const val PLATFORM = "platform"

    const val AVATAR = "avatar"

    const val KEY_SERVER_LIST = "serverList"

    const val KEY_VERIFY_DOMAIN_NAME = "verifyDomainName"
}
