/*
 * Interface for a channel client offering callback and suspending joins, a leave with an optional
 * callback, and a channel id getter.
 */
package io.agora.agoracore.rte2.internal.api

import io.agora.core.common.error.AgoraRteError
import io.agora.core.common.obs.AgoraCallback

/**
 * Agora Rtm Channel Client
 */
interface IAgoraRtmChannelClient {
    /**
     * Join
     */
    fun join(callback: AgoraCallback<Unit>)
    /**
     * Suspending form of join; reports its outcome as a nullable AgoraRteError return value
     * instead of through a callback.
     */
    suspend fun join(): AgoraRteError?
    /**
     * Leave
     */
    fun leave(callback: AgoraCallback<Unit>? = null)
    /**
     * Channel Id
     */
    fun getChannelId(): String
}
