/*
 * Stand-in for the signalling SDK's configuration and option classes. The in-process hub needs
 * only the user id and the event listener; the other settings are accepted and not used.
 */
package io.agora.rtm

import io.agora.rtm.RtmConstants.RtmAreaCode
import io.agora.rtm.RtmConstants.RtmChannelType
import io.agora.rtm.RtmConstants.RtmProxyType
import io.agora.rtm.RtmConstants.RtmServiceType
import java.util.EnumSet

class RtmConfig private constructor(val userId: String, val eventListener: RtmEventListener?) {

    /** [appId] is accepted and not used: the hub serves one process, whatever the app. */
    class Builder(appId: String, private val userId: String) {
        private var eventListener: RtmEventListener? = null

        fun eventListener(listener: RtmEventListener?) = apply { eventListener = listener }

        // Network, region, log and proxy settings mean nothing on the in-process hub.
        fun ispPolicyEnabled(enabled: Boolean) = this
        fun areaCode(areaCode: EnumSet<RtmAreaCode>) = this
        fun logConfig(logConfig: RtmLogConfig) = this
        fun presenceTimeout(seconds: Int) = this
        fun proxyConfig(proxyConfig: RtmProxyConfig) = this
        fun privateConfig(privateConfig: RtmPrivateConfig) = this

        fun build() = RtmConfig(userId, eventListener)
    }
}

class RtmLogConfig {
    var fileSize: Int = 0
    var filePath: String = ""
}

class RtmPrivateConfig {
    var serviceType: EnumSet<RtmServiceType> = EnumSet.noneOf(RtmServiceType::class.java)
    var accessPointHosts: List<String> = emptyList()
}

class RtmProxyConfig {
    var proxyType: RtmProxyType = RtmProxyType.NONE
}

class PublishOptions {
    /** MESSAGE publishes on a channel; USER sends to the user named as the channel. */
    var channelType: RtmChannelType = RtmChannelType.MESSAGE
}

class SubscribeOptions
