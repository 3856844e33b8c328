/*
 * Carries a verification domain and a server list, with checks on that list and a copy of it with
 * ports removed.
 */
package io.agora.agoracore.rte2.internal.bean

data class AgoraRtcAccessPointConfig(
    val verifyDomainName: String,
    val serverList: ArrayList<String>
) {

    val isValidate: Boolean
        get() = serverList.isNotEmpty()

    val isServerListContainsPublicAgora: Boolean
        get() {
            // True when any entry contains "public.agora" anywhere in it.
            return serverList.firstOrNull { it.contains("public.agora") } != null
        }

    fun serverListFilterPoint(): ArrayList<String> {
        val ips = ArrayList<String>()
        serverList.forEach {
            if (it.contains(":")) {
                ips.add(it.split(":")[0])
            } else {
                ips.add(it)
            }
        }
        return ips
    }

}
