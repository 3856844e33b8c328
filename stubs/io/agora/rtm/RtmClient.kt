/*
 * Stand-in for the signalling SDK's client. Each call is carried out on the RtmHub thread, and its
 * result and link states reach the caller from there.
 */
package io.agora.rtm

import io.agora.rtm.RtmConstants.RtmChannelType
import io.agora.rtm.RtmConstants.RtmErrorCode
import io.agora.rtm.RtmConstants.RtmLinkState
import io.agora.rtm.RtmConstants.RtmLinkStateChangeReason

class RtmClient private constructor(private val config: RtmConfig) {

    internal val listener get() = config.eventListener

    /** Subscribed channels; hub thread only, emptied by each login and logout. */
    internal val channels = HashSet<String>()

    private var loggedInBefore = false

    private val online get() = RtmHub.clients[config.userId] === this

    /**
     * CONNECTING then CONNECTED are reported before the callback; a second login is a
     * DUPLICATE_OPERATION, and an empty token is refused as INVALID_TOKEN.
     */
    fun login(token: String, callback: ResultCallback<Void>?) = RtmHub.post {
        if (online) return@post fail(callback, RtmErrorCode.DUPLICATE_OPERATION, "already logged in")
        if (token.isEmpty()) return@post fail(callback, RtmErrorCode.INVALID_TOKEN, "invalid token")
        link(RtmLinkState.CONNECTING, RtmLinkStateChangeReason.LOGIN)
        channels.clear()
        RtmHub.clients[config.userId] = this
        RtmHub.tokens[config.userId] = token
        loggedInBefore = true
        link(RtmLinkState.CONNECTED, RtmLinkStateChangeReason.LOGIN_SUCCESS)
        callback?.onSuccess(null)
    }

    /** Reports DISCONNECTED; logging out again is a DUPLICATE_OPERATION, without any login NOT_LOGIN. */
    fun logout(callback: ResultCallback<Void>?) = RtmHub.post {
        if (!online) {
            val code = if (loggedInBefore) RtmErrorCode.DUPLICATE_OPERATION else RtmErrorCode.NOT_LOGIN
            return@post fail(callback, code, "not logged in")
        }
        leaveHub()
        link(RtmLinkState.DISCONNECTED, RtmLinkStateChangeReason.LOGOUT)
        callback?.onSuccess(null)
    }

    private fun leaveHub() {
        if (online) RtmHub.clients.remove(config.userId)
        channels.clear()
    }

    /** An empty token is refused as INVALID_TOKEN. */
    fun renewToken(token: String, callback: ResultCallback<Void>?) = RtmHub.post {
        when {
            !online -> fail(callback, RtmErrorCode.NOT_LOGIN, "not logged in")
            token.isEmpty() -> fail(callback, RtmErrorCode.INVALID_TOKEN, "invalid token")
            else -> {
                RtmHub.tokens[config.userId] = token
                callback?.onSuccess(null)
            }
        }
    }

    /** Subscribing to a channel already subscribed is a DUPLICATE_OPERATION. */
    fun subscribe(channelName: String, options: SubscribeOptions, callback: ResultCallback<Void>?) =
        RtmHub.post {
            when {
                !online -> fail(callback, RtmErrorCode.NOT_LOGIN, "not logged in")
                !channels.add(channelName) -> fail(callback, RtmErrorCode.DUPLICATE_OPERATION, "already subscribed")
                else -> callback?.onSuccess(null)
            }
        }

    fun unsubscribe(channelName: String, callback: ResultCallback<Void>?) =
        whenOnline(callback) { channels.remove(channelName) }

    /** With channel type USER, [channelName] is the receiving user's id. */
    fun publish(channelName: String, message: String, options: PublishOptions, callback: ResultCallback<Void>?) =
        whenOnline(callback) {
            if (options.channelType == RtmChannelType.USER) {
                RtmHub.sendToUser(channelName, config.userId, message)
            } else {
                RtmHub.publish(channelName, config.userId, message)
            }
        }

    fun setParameters(parameters: String) = RtmErrorCode.OK

    private fun whenOnline(callback: ResultCallback<Void>?, action: () -> Unit) = RtmHub.post {
        if (!online) return@post fail(callback, RtmErrorCode.NOT_LOGIN, "not logged in")
        action()
        callback?.onSuccess(null)
    }

    private fun fail(callback: ResultCallback<Void>?, code: RtmErrorCode, reason: String) {
        callback?.onFailure(ErrorInfo(code, reason))
    }

    private fun link(state: RtmLinkState, reason: RtmLinkStateChangeReason) {
        listener?.onLinkStateEvent(LinkStateEvent(state, reason))
    }

    companion object {
        /** The client made by the last create, until release. */
        private var current: RtmClient? = null

        @JvmStatic
        @Synchronized
        fun create(config: RtmConfig) = RtmClient(config).also { current = it }

        @JvmStatic
        fun getVersion() = "2.0.0-local"

        /**
         * Frees the client made by the last create, as the SDK frees its one client: it leaves the
         * hub (no longer logged in, its channels dropped) without a link state. Clients created
         * before it, such as another engine's in the same process, stay as they are.
         */
        @JvmStatic
        @Synchronized
        fun release() {
            val client = current ?: return
            current = null
            RtmHub.post { client.leaveHub() }
        }
    }
}
