/*
 * Declares the per-user endpoints inside a room: upserting and deleting flex properties on one
 * user, and reporting that user's online state. The user is always picked by the appId, roomUuid
 * and userUuid path segments, and each method returns an unexecuted Call of HttpBaseRes of Any.
 */
package io.agora.agoracore.rte2.http

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.HTTP
import retrofit2.http.PUT
import retrofit2.http.Path

import io.agora.agoracore.rte2.http.bean.AgoraDeleteFlexPropertiesReq
import io.agora.agoracore.rte2.http.bean.AgoraUpdateFlexPropertiesReq
import io.agora.core.common.http.bean.HttpBaseRes

/**
 * reportOnlineStatus has its state segment fixed in the path, so it takes no state argument and
 * sends no body. The property methods take nullable bodies.
 */
interface AgoraRteUserService {

    /**
     * Update user properties
     * @param appId   app uuid
     * @param roomUuid   room uuid
     * @param userUuid   user uuid
     * @param props    update content
     */
    @PUT("scene/conference/apps/{appId}/v1/rooms/{roomUuid}/users/{userUuid}/properties")
    fun updateUserProperties(
        @Path("appId") appId: String,
        @Path("roomUuid") roomUuid: String,
        @Path("userUuid") userUuid: String,
        @Body props: AgoraUpdateFlexPropertiesReq?
    ): Call<HttpBaseRes<Any>>

    /**
     * Delete user properties
     * @param appId   app uuid
     * @param roomUuid   room uuid
     * @param userUuid   user uuid
     * @param prop     delete content
     */
    @HTTP(
        method = "DELETE",
        path = "scene/conference/apps/{appId}/v1/rooms/{roomUuid}/users/{userUuid}/properties",
        hasBody = true
    )
    fun deleteUserProperties(
        @Path("appId") appId: String,
        @Path("roomUuid") roomUuid: String,
        @Path("userUuid") userUuid: String,
        @Body prop: AgoraDeleteFlexPropertiesReq?
    ): Call<HttpBaseRes<Any>>


    /**
     * Report online status
     * @param appId   app uuid
     * @param roomUuid   room uuid
     * @param userUuid   user uuid
     */
    @PUT("scene/conference/apps/{appId}/v1/rooms/{roomUuid}/users/{userUuid}/states/1")
    fun reportOnlineStatus(
        @Path("appId") appId: String,
        @Path("roomUuid") roomUuid: String,
        @Path("userUuid") userUuid: String
    ): Call<HttpBaseRes<Any>>

}
