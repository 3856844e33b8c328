/*
 * Declares the stream endpoints for a room under scene/conference/apps/{appId}: adding one stream
 * for a user, removing or updating several streams at once, and changing streams by conditions.
 * Each method returns an unexecuted Retrofit Call whose reply is parsed into HttpBaseRes of Any,
 * so callers mostly look at the base result fields.
 */
package io.agora.agoracore.rte2.http

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.HTTP
import retrofit2.http.PUT
import retrofit2.http.Path

import io.agora.agoracore.rte2.http.bean.AgoraAddStream
import io.agora.agoracore.rte2.http.bean.AgoraDeleteStream
import io.agora.agoracore.rte2.http.bean.AgoraStreamOperator
import io.agora.agoracore.rte2.http.bean.AgoraUpdateStreamOptionsReq
import io.agora.core.common.http.bean.HttpBaseRes

/**
 * Silences unused-declaration warnings for this interface and its members. addStreams names its
 * target stream in the path. updateStream and removeStreams address only the room and carry their
 * streams in an AgoraStreamOperator body.
 */
@Suppress("unused")
interface AgoraRteStreamService {

    // ---------- streams ----------

    /**
     * Add stream to user
     * @param appId      app uuid
     * @param roomUuid   room uuid
     * @param userUuid   user uuid
     * @param streamUuid  stream uuid
     * @param stream     add content
     */
    @PUT("scene/conference/apps/{appId}/v1/rooms/{roomUuid}/users/{userUuid}/streams/{streamUuid}")
    fun addStreams(
        @Path("appId") appId: String,
        @Path("roomUuid") roomUuid: String,
        @Path("userUuid") userUuid: String,
        @Path("streamUuid") streamUuid: String,
        @Body stream: AgoraAddStream
    ): Call<HttpBaseRes<Any>>

    /**
     * remove stream
     * @param appId   app uuid
     * @param roomUuid   room uuid
     * @param stream   delete content
     */
    @HTTP(
        method = "DELETE",
        path = "scene/conference/apps/{appId}/v1/rooms/{roomUuid}/streams",
        hasBody = true
    )
    fun removeStreams(
        @Path("appId") appId: String,
        @Path("roomUuid") roomUuid: String,
        @Body stream: AgoraStreamOperator<AgoraDeleteStream>
    ): Call<HttpBaseRes<Any>>

    /**
     * update stream
     * @param appId   app uuid
     * @param roomUuid   room uuid
     * @param stream   update content
     */
    @PUT("scene/conference/apps/{appId}/v1/rooms/{roomUuid}/streams")
    fun updateStream(
        @Path("appId") appId: String,
        @Path("roomUuid") roomUuid: String,
        @Body stream: AgoraStreamOperator<AgoraAddStream>
    ): Call<HttpBaseRes<Any>>


    /**
     * change user stream
     * @param appId app uuid
     * @param roomUuid   room uuid
     * @param stream  update stream info
     */
    @PUT("scene/conference/apps/{appId}/v1/rooms/{roomUuid}/conditions/streams")
    fun updateStreamForOptions(
        @Path("appId") appId: String,
        @Path("roomUuid") roomUuid: String,
        @Body stream: AgoraUpdateStreamOptionsReq
    ): Call<HttpBaseRes<Any>>


}
