/*
 * Stand-in for the media engine's private access-point settings.
 */
package io.agora.rtc2.proxy

class LocalAccessPointConfiguration {
    var ipList: ArrayList<String>? = null
    var verifyDomainName: String? = null
    /** 1 connects to the given addresses only. */
    var mode = 0
    var disableAut = true
}
