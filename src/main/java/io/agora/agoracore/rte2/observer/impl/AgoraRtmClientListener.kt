/*
 * Receives RTM SDK callbacks and relays link-state changes, incoming messages and token-expiry
 * notices to the observers in observerList, posting each relay to the main thread through
 * CoroutinesHelper. Link states are first converted to AgoraRteConnectionState, and
 * isReportDisconnected stops repeated DISCONNECTED states from reaching observers. Messages on
 * channels whose name starts with "r_", empty payloads and "ping" payloads are dropped before
 * logging. While observerList is null, events are consumed but not relayed.
 */
package io.agora.agoracore.rte2.observer.impl

import android.text.TextUtils
import io.agora.agoracore.rte2.internal.bean.AgoraRteConnectionState
import io.agora.agoracore.rte2.observer.AgoraRtmClientObserver
import io.agora.agoracore.rte2.utils.AgoraConvertManager
import io.agora.agoracore.rte2.utils.LogX
import io.agora.core.common.utils.CoroutinesHelper
import io.agora.rtm.LinkStateEvent
import io.agora.rtm.MessageEvent
import io.agora.rtm.RtmConstants
import io.agora.rtm.RtmEventListener
import java.util.concurrent.atomic.AtomicBoolean

class AgoraRtmClientListener : RtmEventListener {

    val TAG = "AgoraRtmChannelListener"

    /**
     * Read inside each posted block, so the observers present when the main thread runs that block
     * are the ones notified.
     */
    var observerList: List<AgoraRtmClientObserver>? = null

    var isReportDisconnected = AtomicBoolean(false)

    override fun onLinkStateEvent(event: LinkStateEvent?) {
        super.onLinkStateEvent(event)
        LogX.i(TAG, " rtm onConnectionStateUpdated ->" +
                "state:${event?.currentState} " +
                "reason:${event?.reason} " +
                "reasonCode:${event?.reasonCode}}")
        event?.let {
            // A null result is neither relayed nor allowed to change the DISCONNECTED flag.
            val newState = AgoraConvertManager.convertConnectionState(
                it.currentState, it.reasonCode)
            // DISCONNECTED is reported only once until the link is connected again or aborted
            if (isReportDisconnected.get() && newState == AgoraRteConnectionState.DISCONNECTED) {
                return
            }
            newState?.let {
                CoroutinesHelper.runMainThread {
                    observerList?.forEach { observer ->
                        observer.onConnectionStateUpdated(it)
                    }
                }
            }
            // For example, the sequence DISCONNECTED, DISCONNECTED, CONNECTED relays the first
            // state, drops the second, then relays CONNECTED and clears the flag.
            if (newState == AgoraRteConnectionState.DISCONNECTED) {
                isReportDisconnected.set(true)
            } else if (newState == AgoraRteConnectionState.CONNECTED
                || newState == AgoraRteConnectionState.ABORTED) {
                isReportDisconnected.set(false)
            }
        }
    }

    override fun onMessageEvent(event: MessageEvent?) {
        super.onMessageEvent(event)
        if (event?.channelName?.startsWith("r_") == true) {
            return
        }

        val text = event?.message?.data?.toString()
        // TextUtils.isEmpty treats null as empty, so text is non-null after this check, which the
        // !! calls below rely on.
        if (TextUtils.isEmpty(text)) {
            return
        }
        if (text == "ping") {
            return
        }

        LogX.e(TAG,"${if (event?.channelType == RtmConstants.RtmChannelType.USER) "peer " else "channel "}" +
                "message -> publisherId:${event?.publisherId}" +
                " channelName:${event?.channelName}" +
                " || message:$text")

        CoroutinesHelper.runMainThread {
            // Only USER-type events go to onPeerMessageReceived; every other channel type is
            // relayed as a channel message.
            if (event?.channelType == RtmConstants.RtmChannelType.USER) {
                observerList?.forEach {
                    it.onPeerMessageReceived(event.channelName ?: "", text!!)
                }
            } else {
                observerList?.forEach {
                    it.onChannelMessageReceived(event?.channelName ?: "", text!!)
                }
            }
        }
    }

    override fun onTokenPrivilegeWillExpire(channelName: String?) {
        super.onTokenPrivilegeWillExpire(channelName)
        CoroutinesHelper.runMainThread {
            observerList?.forEach {
                // Forwarded unchanged, including a null channel name.
                it.onTokenPrivilegeWillExpire(channelName)
            }
        }
    }
}
