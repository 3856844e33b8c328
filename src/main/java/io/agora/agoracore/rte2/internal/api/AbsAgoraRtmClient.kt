/*
 * Declares the contract for a messaging client. It is set up through init with an app id, user id,
 * region, log directory, IP list and two flags. It then logs in with a token, creates per-channel
 * clients, sends peer messages, renews the user token and logs out. Most callbacks default to
 * null, but the callback on sendPeerMessage is nullable with no default.
 */
package io.agora.agoracore.rte2.internal.api

import io.agora.agoracore.rte2.observer.AgoraRtmClientObserver
import io.agora.core.common.http.bean.FcrRegion
import io.agora.core.common.obs.AbsAgoraObserver
import io.agora.core.common.obs.AgoraCallback
import java.util.ArrayList

abstract class AbsAgoraRtmClient : AbsAgoraObserver<AgoraRtmClientObserver>() {

    abstract fun init(
        appId: String,
        userId: String,
        region: FcrRegion,
        logFileDir: String,
        ipList: ArrayList<String>,
        domainLimit: Boolean,
        cloudProxy: Boolean
    )

    /**
     * Replaces the IP list passed to init. It takes a mutable ArrayList, just as init does.
     */
    abstract fun setIpList(ipList: ArrayList<String>)

    abstract fun login(token: String, callback: AgoraCallback<Unit>? = null)

    abstract fun logout(callback: AgoraCallback<Unit>? = null)

    abstract fun getSessionId(): String

    /**
     * Returns a non-null channel client for the given channel id.
     */
    abstract fun createChannelClient(channelId: String): IAgoraRtmChannelClient

    /**
     * The callback must be given explicitly, even though it may be null.
     */
    abstract fun sendPeerMessage(
        message: String,
        guaranteedDelivery: Boolean,
        receiverId: String,
        callback: AgoraCallback<Unit>?
    )

    /**
     * Takes the parameters as a list of strings and returns an Int from the implementation.
     */
    abstract fun setParameters(parameters: List<String>): Int

    abstract fun renewUserToken(newRtmToken: String, callback: AgoraCallback<Unit>? = null)

    abstract fun version(): String
}
