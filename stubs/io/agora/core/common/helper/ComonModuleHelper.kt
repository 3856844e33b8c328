/*
 * Stand-in for the common library's set-up entry (io.agora.core.common, not served here): gives the
 * settings store its Context and starts the common module's log.
 */
package io.agora.core.common.helper

import android.content.Context
import io.agora.core.common.log.LogX

object ComonModuleHelper {
    fun initCommonLog(context: Context) {
        SPreferenceManager.init(context)
        LogX.init(context, "agora-common", "logs")
    }
}
