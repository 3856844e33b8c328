/*
 * Holds process-wide helpers: the app id that must be set before anything reads it, dotted-path
 * lookup into nested maps, mapping a leave payload to a leave reason, and reading fromRoomUuid out
 * of a JSON message.
 */
package io.agora.agoracore.rte2.utils

import android.text.TextUtils
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import io.agora.agoracore.rte2.cmd.bean.AgoraUserLeftReason
import io.agora.core.common.utils.CommonConstants

/**
 * 自定义帮助类
 *
 */
object AgoraRteUtils {

    fun isDebugMode(): Boolean {
        return CommonConstants.isShowRteMethodPrint()
    }
    /**
     * 是否显示视频状态 Remote CallBack Log
     */
    var isShowRemoteVideoStateChangedLog = false

    private var appIdValue: String? = null

    /**
     * 平台分配的 App ID。
     */
    var appId: String
        get() {
            // Reading before a non-empty value has been set throws, so callers such as the
            // device-state sync request fail at once.
            if (TextUtils.isEmpty(appIdValue)) {
                throw RuntimeException("appId is null")
            }
            return appIdValue!!
        }
        set(value) {
            appIdValue = value
        }
    // 如 keyPath 为 "title" 代表获取一级键为 title 的值,
    // 如 keyPath 为 "title.text" 代表获取二级键为 text 的值

    /**
     * hash递归取值
     */
    fun getKeyPath(keyPath: String, map: Map<String, Any>?): Any? {
        //如果Map 不能为空
        if (map == null) {
            return null
        }

        val keys = keyPath.split(".")
        val count = keys.size
        var runIndex = 0
        var value: Any? = map
        // Each step descends only while the current value is a Map; for "title.text" on
        // {title={text=a}} the second step reads "a" and runIndex ends at 1.
        keys.forEachIndexed { index, s ->
            value?.let {
                if (it is Map<*, *>) {
                    runIndex = index
                    value = it[s]
                }
            }
        }
        // If a step hit a missing key or a non-map value, runIndex stays short of the last index,
        // e.g. "title.text" on {title=x} leaves it at 0 and the result is null.
        if (runIndex != count - 1) {
            return null
        }
        return value
    }

    /**
     * 数据转换
     */
    fun valueTransform(map: Map<String, Any>?): AgoraUserLeftReason {
        try {
            if (map != null) {
                // The cmd value may arrive as the number 5 or the string "5"; anything else, a
                // null map or an exception falls through to LEAVEROOM.
                if (map["cmd"] == 5 || map["cmd"] == "5") {
                    return AgoraUserLeftReason.KICKOUT
                }
            }
        } catch (e: Exception) {
            LogX.e("valueTransform error:"+e.message)
        }
        return AgoraUserLeftReason.LEAVEROOM
    }


    /**
     * 解析 fromRoomUuid 字段
     */
    fun parserRoomUuid(message: String): String? {
        try {
            val jsonObject = JsonParser.parseString(message).asJsonObject
            val js: JsonElement? = jsonObject.get("fromRoomUuid")
            return js?.asString
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Null comes back both when the field is absent and when the message cannot be parsed as a
        // JSON object.
        return null
    }
}
