/*
 * Turns native engine return codes into either null on success or an AgoraRteError with a code and
 * the engine's description of the raw code, and also holds fixed tuning values and a stream-id to
 * uid conversion. Both handleResult overloads go through isSuccess, so only a code of exactly 0
 * counts as success.
 */
package io.agora.agoracore.rte2.utils

import io.agora.agoracore.rte2.code.ErrorCodeManager
import io.agora.agoracore.rte2.code.ErrorCodeModule
import io.agora.agoracore.rte2.code.ErrorCodeService
import io.agora.core.common.error.AgoraRteError
import io.agora.rtc2.RtcEngine
import kotlin.math.abs

/**
 * Agora Rte RTC Result
 */
object AgoraRteResult {


    /**
     * 说话者时间间隔
     */
    val volumeIndication: Int
        get() = 200

    /**
     * smooth 音量值平滑系数
     */
    val volumeSmooth: Int
        get() = 2

    /**
     * 固定localUserId
     */
    const val localUserId = "0"

    /**
     * 失败码
     */
    fun errorCode(): Int {
        return -1
    }

    /**
     * 成功码
     */
    fun successCode(): Int {
        return 0
    }

    /**
     * 是否为成功码
     */
    fun isSuccess(code: Int): Boolean {
        return code == successCode()
    }

    fun getRtcErrorMsg(err: Int): String {
        return RtcEngine.getErrorDescription(err)
    }

    /**
     * 处理rtmp,engine命令返回类型
     */
    fun handleResult(code: Int): AgoraRteError? {
        return if (isSuccess(code)) {
            null
        } else {
            AgoraRteError(code, getRtcErrorMsg(code))
        }
    }

    /**
     * 处理rtmp,engine命令返回类型
     * module 不同模块
     */
    fun handleResult(
        errorCodeService: ErrorCodeService,
        module: ErrorCodeModule,
        code: Int
    ): AgoraRteError? {
        return if (isSuccess(code)) {
            null
        } else {
            // The sign is dropped before mapping, so raw codes -17 and 17 map the same way, while
            // the message is still looked up with the original signed code.
            val newCode: Int =
                ErrorCodeManager.getCode(errorCodeService, module, abs(code))
            AgoraRteError(newCode, getRtcErrorMsg(code))
        }
    }

    /**
     * uuid转rtc uid
     */
    fun uidConvert(streamUuid: String): Int {
        // Parses the id as a decimal Long and keeps only its low 32 bits, so "3000000000" becomes
        // -1294967296 and "4294967297" becomes 1; a non-numeric id makes toLong throw
        // NumberFormatException.
        return (streamUuid.toLong() and 0xFFFFFFFFL).toInt()
    }


}
