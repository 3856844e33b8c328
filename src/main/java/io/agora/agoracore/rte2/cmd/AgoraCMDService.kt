/*
 * Declares Retrofit endpoints that fetch message sequences missed from a room, either the
 * room-wide channel sequence or one user's peer sequence. Each call sends the user token in the
 * token header and puts appId, the room and the sequence in the path. It returns an unexecuted
 * Call wrapping HttpBaseRes.
 */
package io.agora.agoracore.rte2.cmd

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query

import io.agora.agoracore.rte2.cmd.bean.AgoraSequenceListRes
import io.agora.core.common.http.bean.HttpBaseRes

interface AgoraCMDService {

    /**
     * count is nullable, and Retrofit leaves a null query parameter out of the request URL.
     */
    @GET("scene/conference/apps/{appId}/v1/rooms/{roomUuid}/sequences/{sequence}")
    fun fetchLostChannelSequences(@Header("token") userToken: String,
                                  @Path("appId") appId: String,
                                  @Path("roomUuid") roomUuid: String,
                                  @Path("sequence") sequence: Int,
                                  @Query("count") count: Int?
    ): Call<HttpBaseRes<AgoraSequenceListRes<Any>>>

    /**
     * Same request as the channel form, with userUuid added to the path to select that user's peer
     * sequences.
     */
    @GET("scene/conference/apps/{appId}/v1/rooms/{roomUuid}/users/{userUuid}/sequences/{sequence}")
    fun fetchLostPeerSequences(@Header("token") userToken: String,
                               @Path("appId") appId: String,
                               @Path("roomUuid") roomUuid: String,
                               @Path("userUuid") userUuid: String,
                               @Path("sequence") sequence: Int,
                               @Query("count") count: Int?
    ): Call<HttpBaseRes<AgoraSequenceListRes<Any>>>
}
