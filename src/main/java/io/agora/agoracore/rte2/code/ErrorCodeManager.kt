/*
 * Builds numeric error codes and log message text for the service and module that reported a
 * problem. getCode adds three parts: the service number times 100000000, the module number scaled
 * by convertThree, and the absolute value of the local code. Server services skip the module part.
 * getMessage joins the tag, parameters, duration and message, then prefixes a domain chosen by the
 * service.
 */
package io.agora.agoracore.rte2.code

import android.text.TextUtils

object ErrorCodeManager {

    /**
     * A server code equal to this value is replaced by a client-side HttpFailed code instead of
     * being composed.
     */
    const val HTTP_UNKNOWN_CODE = -1

    //房间已经被销毁
    const val ROOM_DESTROYED_CODE = 720410100

    //房间不存在
    const val ROOM_NOT_EXIST_CODE = 720404100

    //加入房间无权限
    const val ROOM_NO_PERMISSION_CODE = 732403100

    //  "AP探测失败"
    const val ROOM_AP_DETECTION_FAILED_CODE = 100050051

    // 房间加入超时
    const val ROOM_JOIN_TIMEOUT_CODE = 300020010

    // 离开时加入
    const val ROOM_JOINING_LEAVE = 600020410

    const val ROOM_ROOM_NOT_EXIST_OR_WRONG_PASSWORD = 732403101

    /**
     * @param type 错误上报的服务
     */
    fun getCode(type: ErrorCodeService, module: ErrorCodeModule, code: Int): Int {

        // Service part, for example Fcr_Client 6 gives 600000000.
        val t = type.value * 100000000
        // Module part, for example Rte_Scene 20 gives 20000 and Rte_RTC 0 gives 0.
        val m = module.value.convertThree()
        if (type == ErrorCodeService.Rte_Server
            || type == ErrorCodeService.Fcr_Server
        ) {
            // Unknown HTTP failures map to the client service's Engine code: 100010012 for Rte and
            // 600010012 for Fcr.
            return if (code == HTTP_UNKNOWN_CODE) {
                if (type == ErrorCodeService.Rte_Server) {
                    getRteHttpUnknownCode()
                } else {
                    getFcrHttpUnknownCode()
                }
            } else {
                // Server codes keep no module part, so Rte_Server with code 404 gives 200000404
                // whatever module is passed.
                t + Math.abs(code)
            }
        } else {
            // Example: Rte_Client, Rte_Scene, code 11 gives 100000000 + 20000 + 11 = 100020011.
            return t + m + Math.abs(code)
        }


    }

    /**
     * 拼接标签、参数、耗时与消息，并加上服务对应的 domain 前缀
     */
    fun getMessage(
        type: ErrorCodeService,
        message: String? = null,
        tag: APITag? = null,
        parameters: String? = null,
        duration: Long? = null
    ): String {
        // With tag, parameters "a=1", duration 5 and message "ok" all given and a Rte_Client
        // service, the result is "domain:RTE-CLIENT, info:[API
        // Call][parameters:a=1][duration:5][message:ok]". A null or empty string leaves out its
        // bracket.
        val msg = StringBuffer(
            tag?.value ?: APITag.API_CALL.value
        )
        if (!TextUtils.isEmpty(parameters)) {
            msg.append("[parameters:$parameters]")
        }
        duration?.let {
            msg.append("[duration:$it]")
        }
        if (!TextUtils.isEmpty(message)) {
            msg.append("[message:$message]")
        }
        return msg.toString().formatMessage(type)
    }

    /**
     * The when covers every service value, so adding a service without a branch here stops the
     * code compiling.
     */
    private fun String.formatMessage(type: ErrorCodeService): String {
        return when (type) {
            ErrorCodeService.Rte_Client -> "domain:RTE-CLIENT, info:${this}"
            ErrorCodeService.Rte_Server -> "domain:RTE-SRV, info:${this}"
            ErrorCodeService.RTC_SDK -> "domain:RTC, info:${this}"
            ErrorCodeService.RTM_SDK -> "domain:RTM, info:${this}"
            ErrorCodeService.Fcr_Client -> "domain:FCR-CLIENT, info:${this}"
            ErrorCodeService.Fcr_Server -> "domain:FCR-SER, info:${this}"
        }
    }

    /**
     * Scales one- and two-digit module numbers into the thousands so they sit between the service
     * digit and a local code below 1000.
     */
    private fun Int.convertThree(): Int {
        return when {
            this < 10 -> this * 1000
            this < 100 -> this * 1000
            else -> this
        }
    }

    /**
     * Uses Undefined, whose value is 1, as the local code.
     */
    fun getUnknownCode(type: ErrorCodeService, module: ErrorCodeModule): Int {
        return getCode(type, module, ErrorCode.Undefined.value)
    }

    private fun getFcrHttpUnknownCode(): Int {
        return getCode(
            type = ErrorCodeService.Fcr_Client,
            module = ErrorCodeModule.Fcr_Engine,
            code = ErrorCode.HttpFailed.value
        )
    }

    private fun getRteHttpUnknownCode(): Int {
        return getCode(
            type = ErrorCodeService.Rte_Client,
            module = ErrorCodeModule.Rte_Engine,
            code = ErrorCode.HttpFailed.value
        )
    }
}
