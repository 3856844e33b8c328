/*
 * Declares the HTTP endpoints for a conference room under scene/conference/apps/{appId}: upserting
 * and deleting room properties, paging online users, uploading a user's client events and updating
 * a user's stream layers. Retrofit turns each method's annotations into a request, filling the
 * braced path segments from the @Path arguments. Each method returns an unexecuted Call, so
 * nothing is sent until the caller executes or enqueues it. Every reply is parsed into HttpBaseRes
 * with a type argument per endpoint, such as a user page or a stream layers result.
 */
package io.agora.agoracore.rte2.http

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.QueryMap

import io.agora.agoracore.rte2.http.bean.AgoraDeleteFlexPropertiesReq
import io.agora.agoracore.rte2.http.bean.AgoraStreamLayersReq
import io.agora.agoracore.rte2.http.bean.AgoraStreamLayersRes
import io.agora.agoracore.rte2.http.bean.AgoraUploadEventReq
import io.agora.agoracore.rte2.http.bean.AgoraUpsertRoomPropertyReq
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserPageResponse
import io.agora.core.common.http.bean.HttpBaseRes

/**
 * Retrofit builds the implementation of this interface from the annotations alone, and a Call it
 * returns can be executed only once. fetchUserList turns each map entry into one query parameter,
 * so an empty map sends no filters. updateStreamLayers is the only method here that passes a token
 * header on each call.
 */
interface AgoraRteSceneService {

    // ---------- rooms ----------


    /**
     * Update room properties
     * @param appId   app uuid
     * @param roomUuid   room uuid
     * @param roomPropertyUpdate   update info
     */
    @PUT("scene/conference/apps/{appId}/v1/rooms/{roomUuid}/properties")
    fun updateSceneProperties(
        @Path("appId") appId: String,
        @Path("roomUuid") roomUuid: String,
        @Body roomPropertyUpdate: AgoraUpsertRoomPropertyReq
    ): Call<HttpBaseRes<Any>>

    /**
     * Delete room properties
     * @param appId   app uuid
     * @param roomUuid   room uuid
     * @param prop    delete info
     */
    @HTTP(
        method = "DELETE",
        path = "scene/conference/apps/{appId}/v1/rooms/{roomUuid}/properties",
        hasBody = true
    )
    fun deleteSceneProperties(
        @Path("appId") appId: String,
        @Path("roomUuid") roomUuid: String,
        @Body prop: AgoraDeleteFlexPropertiesReq?
    ): Call<HttpBaseRes<Any>>


    // ---------- users ----------

    /**
     * Paging to get online room users
     * @param appId        app id
     * @param roomUuid     room uuid
     * @param userParams   query params
     */
    @GET("scene/conference/apps/{appId}/v2/rooms/{roomUuid}/users/page")
    fun fetchUserList(
        @Path("appId") appId: String,
        @Path("roomUuid") roomUuid: String,
        @QueryMap userParams: Map<String, String>
    ): Call<HttpBaseRes<AgoraRteUserPageResponse>>


    /**
     * Upload client events of a user
     * @param appId    app uuid
     * @param userUuid  user uuid
     * @param report   event content
     */
    @POST("scene/conference/apps/{appId}/v1/users/{userUuid}/client/events")
    fun uploadEvent(
        @Path("appId") appId: String,
        @Path("userUuid") userUuid: String,
        @Body report: AgoraUploadEventReq
    ): Call<HttpBaseRes<Void>>

    /**
     * Update user stream layers
     * @param userToken user token
     * @param appId       app uuid
     * @param roomUuid    room uuid
     * @param userUuid    user uuid
     */
    @PUT("scene/conference/apps/{appId}/v1/rooms/{roomUuid}/users/{userUuid}/streamLayers")
    fun updateStreamLayers(
        @Header("token") userToken: String,
        @Path("appId") appId: String,
        @Path("roomUuid") roomUuid: String,
        @Path("userUuid") userUuid: String,
        @Body layers: AgoraStreamLayersReq
    ): Call<HttpBaseRes<AgoraStreamLayersRes>>

}
