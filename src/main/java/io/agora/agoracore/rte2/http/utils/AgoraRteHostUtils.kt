/*
 * Keeps one shared region and domain object for the RTE HTTP layer: init stores the region and
 * seeds the domain from it, and setDefaultDomain may then replace its address list from stored
 * test settings. getHostUrl reads the domain's current value, and logHostUrl stays on the CN
 * default until init runs.
 */
package io.agora.agoracore.rte2.http.utils

import io.agora.core.common.helper.SPreferenceManager
import io.agora.core.common.http.bean.FcrRegion
import io.agora.core.common.http.core.BaseDomain
import io.agora.core.common.http.utils.FcrHttpEnv
import java.io.File

object AgoraRteHostUtils {
    private var region: FcrRegion = FcrRegion.CN
    private val rteDomain = BaseDomain()

    fun init(region: FcrRegion) {
        AgoraRteHostUtils.region = region
        AgoraRteHostUtils.rteDomain.initDomain(region)
        setDefaultDomain()
    }

    fun getDomain(): BaseDomain {
        return AgoraRteHostUtils.rteDomain
    }

    fun isTestMode(): Boolean {
        return SPreferenceManager["io.agora.core.common.test", false]
    }

    fun setDefaultDomain() {
        // A missing stored environment falls back to PROD, and PROD never triggers the override
        // below.
        val env: FcrHttpEnv = SPreferenceManager.getObject("io.agora.core.common.env", FcrHttpEnv::class.java) ?: FcrHttpEnv.PROD
        // In test mode, non-production environments point the domain at the environment's core host
        if (isTestMode() && env != FcrHttpEnv.PROD && env != FcrHttpEnv.PRIVATE) {
            AgoraRteHostUtils.rteDomain.setIpList(mutableListOf(env.coreHost))
        }
    }

    fun getHostUrl(): String {
        return AgoraRteHostUtils.rteDomain.getCurrentDomain()
    }

    fun logHostUrl(): String {
        // The region is read at call time, so this reflects the latest init, and File.separator
        // adds a trailing slash on Android.
        return "https://api.sd-rtn.com/" + AgoraRteHostUtils.region.value + File.separator
    }
}
