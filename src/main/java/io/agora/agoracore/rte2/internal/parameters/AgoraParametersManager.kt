/*
 * Turns a loosely typed parameter map into a fresh AgoraParameters object and keeps it in the
 * global parameters field for callers to read after init or update. The top-level "rtc" and "rtm"
 * lists are stored as they are. The "rte" sub-map supplies the domain-limit and cloud-proxy flags,
 * the IP lists, the detection timeout, the redetect switch and two access point configs. Any value
 * that is missing or of the wrong type falls back to a fixed default.
 */
package io.agora.agoracore.rte2.internal.parameters

import io.agora.agoracore.rte2.internal.bean.AgoraRtcAccessPointConfig
import io.agora.agoracore.rte2.utils.AgoraCoreUtils.getBoolean
import io.agora.agoracore.rte2.utils.AgoraCoreUtils.getInt
import io.agora.agoracore.rte2.utils.AgoraRteConstants
import io.agora.agoracore.rte2.utils.LogX
import io.agora.core.common.utils.GsonUtil

object AgoraParametersManager {

    var parameters = AgoraParameters()

    fun init(parameters: Map<String, Any>) {
        update(parameters)
    }

    fun update(parameters: Map<String, Any>) {

        LogX.i("parameters:${GsonUtil.toJson(parameters)}")

        // Building a new object before filling it means a key missing from this call resets to its
        // default instead of keeping the value from an earlier update.
        this.parameters = AgoraParameters()

        // Only an ArrayList value is kept; any other collection type, or a missing key, gives an
        // empty list.
        val rtc = (parameters["rtc"] as? ArrayList<String>) ?: arrayListOf()
        val rtm = (parameters["rtm"] as? ArrayList<String>) ?: arrayListOf()
        val rte = (parameters["rte"] as? Map<String, Any>) ?: hashMapOf()
        this.parameters.rtc = rtc
        this.parameters.rtm = rtm

        this.parameters.rtcDomainLimit = rte.getBoolean("rtcDomainLimit") ?: false
        this.parameters.rtmDomainLimit = rte.getBoolean("rtmDomainLimit") ?: false

        this.parameters.rtcCloudProxy = rte.getBoolean("rtcCloudProxy") ?: false
        this.parameters.rtcCloudProxyType = rte.getInt("rtcCloudProxyType") ?: 0

        this.parameters.rtmCloudProxy = rte.getBoolean("rtmCloudProxy") ?: false

        this.parameters.rteIpList = rte["rteIpList"] as? ArrayList<String> ?: arrayListOf()

        this.parameters.rtmIpList = rte["rtmIpList"] as? ArrayList<String> ?: arrayListOf()

        // A missing timeout or one that is not an Int, such as a Long or Double, becomes 300.
        this.parameters.apDetectTimeout =
            rte["apDetectTimeout"] as? Int ?: AgoraRteConstants.AP_DETECT_TIMEOUT

        // Elvis binds tighter than ==, so a missing or non-Int value counts as 1 and gives true,
        // while 0 or 2 gives false.
        this.parameters.isRedetect = if (rte["redetect"] as? Int ?: 1 == 1) true else false

        val internalRtcApConfigContent = rte["rtcInternalApConfig"] as? Map<String, Any>
        // A missing or non-map config becomes an empty domain with no servers.
        this.parameters.internalRtcConfig = if (internalRtcApConfigContent == null) {
            AgoraRtcAccessPointConfig("", arrayListOf())
        } else {
            convertToAgoraRtcAccessPointConfig(internalRtcApConfigContent)
        }

        val externalRtcApConfigContent = rte["rtcExternalApConfig"] as? Map<String, Any>
        this.parameters.externalRtcConfig = if (externalRtcApConfigContent == null) {
            AgoraRtcAccessPointConfig("", arrayListOf())
        } else {
            convertToAgoraRtcAccessPointConfig(externalRtcApConfigContent)
        }
        LogX.i("转换后数据AgoraParametersManager.parameters:${GsonUtil.toJson(this.parameters)}")
    }

    /**
     * A missing serverList gives an empty list, and a verifyDomainName that is not a String gives
     * an empty domain.
     */
    private fun convertToAgoraRtcAccessPointConfig(map: Map<String, Any>): AgoraRtcAccessPointConfig {
        val serverList = (map["serverList"] as? ArrayList<String>) ?: arrayListOf()
        val serverDomain = map["verifyDomainName"] as? String ?: ""
        return AgoraRtcAccessPointConfig(serverDomain, serverList)
    }
}
