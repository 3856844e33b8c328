/*
 * Sets up logging in order: first the shared common module log, then LogX with a module name and
 * log subfolder that default to "agora-rte" and "logs".
 */
package io.agora.agoracore.rte2.utils

import android.content.Context
import io.agora.core.common.helper.ComonModuleHelper

object AgoraRteModuleHelper {

    /**
     * Initialize Rte Log
     *
     * @param context Application's Context
     * @param moduleName Module Name
     * @param subDirection Log folder name
     */
    fun initRteLog(
        context: Context,
        moduleName: String = "agora-rte",
        subDirection: String = "logs"
    ) {
        // 配置全局 core 模块的日志
        ComonModuleHelper.initCommonLog(context)
        LogX.init(
            context,
            moduleName,
            subDirection
        )
    }
}
