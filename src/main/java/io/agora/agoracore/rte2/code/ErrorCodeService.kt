/*
 * Service numbers that getCode multiplies by 100000000 for the leading part of a code, and that
 * formatMessage maps to a domain label.
 */
package io.agora.agoracore.rte2.code

/**
 * 中间模块服务类型
 *fcr 6 fcr-server 7
 */
enum class ErrorCodeService(val value: Int) {
    Rte_Client(1),
    Rte_Server(2),
    RTC_SDK(3),
    RTM_SDK(5),
    Fcr_Client(6),
    Fcr_Server(7),
}
