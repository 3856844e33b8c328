/*
 * Holds a shared helper that works out who performed an operation from a raw message field.
 */
package io.agora.agoracore.rte2.cmd

import io.agora.agoracore.rte2.cmd.bean.AgoraUserRes
import io.agora.agoracore.rte2.pub.bean.AgoraBaseUserInfo
import io.agora.agoracore.rte2.utils.AgoraConvert
import io.agora.agoracore.rte2.utils.AgoraDataLayer

open class AgoraCMDProcessor {

    companion object {
        const val TAG = "CMDProcessor"

        /**
         * 操作者为 AgoraUserRes 时转换为用户信息, 否则使用 userInfo
         */
        internal fun getOperator(layer: AgoraDataLayer, sceneId: String, operator: Any?, userInfo: AgoraBaseUserInfo): AgoraBaseUserInfo {
            // An operator of type AgoraUserRes is converted through AgoraConvert.convertUserInfo
            // with a null third argument. Any other type, or null, yields the given userInfo.
            return (operator?.let { if (it is AgoraUserRes) AgoraConvert.convertUserInfo(layer, sceneId, null, it) else null } ?: userInfo)
        }
    }
}
