/*
 * Stand-in for the common library's domain holder (io.agora.core.common, not served here): the
 * list of base URLs a request manager's services address, the first being the current one.
 */
package io.agora.core.common.http.core

import io.agora.core.common.http.bean.FcrRegion
import io.agora.core.common.http.utils.FcrHttpEnv
import java.util.concurrent.CopyOnWriteArrayList

open class BaseDomain {
    private val ipList = CopyOnWriteArrayList<String>()

    /** Resets the list to the region's production domain. */
    fun initDomain(region: FcrRegion) {
        setIpList(mutableListOf(FcrHttpEnv.PROD.coreHost + region.value + "/"))
    }

    /** Replaces the list, e.g. with a test host. */
    fun setIpList(list: MutableList<String>) {
        synchronized(ipList) {
            ipList.clear()
            ipList.addAll(list)
        }
    }

    /** The current base URL; the CN domain before initDomain. */
    fun getCurrentDomain(): String {
        return ipList.firstOrNull() ?: (FcrHttpEnv.PROD.coreHost + FcrRegion.CN.value + "/")
    }
}
