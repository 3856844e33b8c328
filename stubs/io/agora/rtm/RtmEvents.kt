/*
 * Stand-in for the signalling SDK's listener, event and callback types.
 */
package io.agora.rtm

import io.agora.rtm.RtmConstants.RtmChannelType
import io.agora.rtm.RtmConstants.RtmErrorCode
import io.agora.rtm.RtmConstants.RtmLinkState
import io.agora.rtm.RtmConstants.RtmLinkStateChangeReason

/** Client events; called on the hub thread, in order. */
interface RtmEventListener {
    fun onMessageEvent(event: MessageEvent?) {}
    fun onLinkStateEvent(event: LinkStateEvent?) {}
    fun onTokenPrivilegeWillExpire(channelName: String?) {}
}

/**
 * A received message. For a USER message, channelName is the publisher's user id, as a peer
 * message has no channel of its own.
 */
class MessageEvent(
    val channelType: RtmChannelType,
    val channelName: String,
    val publisherId: String,
    val message: Message
) {
    class Message(val data: Any)
}

class LinkStateEvent(val currentState: RtmLinkState, val reasonCode: RtmLinkStateChangeReason) {
    val reason: String get() = reasonCode.name.lowercase()
}

/** Result of a client call; contravariant so that ResultCallback<Void?> serves where ResultCallback<Void> is asked. */
interface ResultCallback<in T> {
    fun onSuccess(responseInfo: T?)
    fun onFailure(errorInfo: ErrorInfo?)
}

data class ErrorInfo(val errorCode: RtmErrorCode, val errorReason: String)
