/*
 * Declares the message endpoints under scene/conference/apps/{appId}: a custom peer message to one
 * user, and a custom message to everyone in a room, which the server sends on the room's channel
 * as a CMD. Each method returns an unexecuted Call whose reply is parsed into HttpBaseRes of Any.
 */
package io.agora.agoracore.rte2.http

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

import io.agora.agoracore.rte2.http.bean.AgoraCustomChannelMessage
import io.agora.core.common.http.bean.HttpBaseRes

interface AgoraRteMessageService {

    /**
     * Send a custom peer message
     * @param appId      app uuid
     * @param userUuid   receiver's user uuid
     * @param message    payload and ack flag
     */
    @POST("scene/conference/apps/{appId}/v1/users/{userUuid}/messages/peer")
    fun sendPeerMessage(
        @Path("appId") appId: String,
        @Path("userUuid") userUuid: String,
        @Body message: AgoraCustomPeerMessage2
    ): Call<HttpBaseRes<Any>>

    /**
     * Send a custom message to a room
     * @param appId      app uuid
     * @param roomUuid   room uuid
     * @param message    payload and sync flag
     * @param userToken  sender's user token
     */
    @POST("scene/conference/apps/{appId}/v1/rooms/{roomUuid}/messages/channel")
    fun sendCustomChannelMessage(
        @Path("appId") appId: String,
        @Path("roomUuid") roomUuid: String,
        @Body message: AgoraCustomChannelMessage,
        @Header("token") userToken: String
    ): Call<HttpBaseRes<Any>>
}
