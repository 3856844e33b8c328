/*
 * Translates regions between integer indices, the FcrRegion enum, and the RTC and RTM area codes.
 * getRegion resolves a nullable index to an FcrRegion, and that result is what getRtcRegion or
 * getRtmRegion take.
 */
package io.agora.agoracore.rte2.pub.bean

import io.agora.core.common.http.bean.FcrRegion
import io.agora.rtm.RtmConstants

object AgoraRegionManager {
    /**
     * Null, or any integer that matches no region's index, returns null.
     */
    fun getRegion(region: Int?): FcrRegion? {
        return if (region == FcrRegion.CN.index) {
            FcrRegion.CN
        } else if (region == FcrRegion.NA.index) {
            FcrRegion.NA
        } else if (region == FcrRegion.EU.index) {
            FcrRegion.EU
        } else if (region == FcrRegion.AP.index) {
            FcrRegion.AP
        } else {
            null
        }
    }

     fun getRtcRegion(region: FcrRegion): Int {
        // With no else branch, a new FcrRegion value needs a case here before this compiles.
        return when (region) {
            FcrRegion.CN -> {
                1
            }

            FcrRegion.NA -> {
                2
            }

            FcrRegion.EU -> {
                4
            }

            FcrRegion.AP -> {
                -1
            }
        }
    }

    fun getRtmRegion(region: FcrRegion): RtmConstants.RtmAreaCode {
        return when (region) {
            FcrRegion.CN -> {
                RtmConstants.RtmAreaCode.CN
            }

            FcrRegion.NA -> {
                RtmConstants.RtmAreaCode.NA
            }

            FcrRegion.EU -> {
                RtmConstants.RtmAreaCode.EU
            }

            // AP falls back to the global area code instead of a regional one.
            FcrRegion.AP -> {
                RtmConstants.RtmAreaCode.GLOB
            }
        }
    }
}
