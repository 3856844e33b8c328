/*
 * Retrofit declaration for a PATCH request that syncs a device stream's state for one user in a
 * room. The caller supplies the user token as a header and fills the app, room, user and stream
 * segments of the path.
 */
package io.agora.agoracore.rte2.http

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.Path

import io.agora.agoracore.rte2.http.bean.AgoraStreamDeviceStateSyncReq
import io.agora.core.common.http.bean.HttpBaseRes

/**
 * C_PATH is spliced into the template, so the relative path begins "scene/conference/apps/". The
 * response data is typed as Any.
 */
interface AgoraMediaService {

    /**
     * 状态同步
     */
    @PATCH("scene/${C_PATH}apps/{appId}/v1/rooms/{roomUuid}/users/{userUuid}/streams/{streamUuid}")
    fun syncDeviceState(
        @Header("token") userToken: String,
        @Path("appId") appId: String,
        @Path("roomUuid") roomUuid: String,
        @Path("userUuid") userUuid: String,
        @Path("streamUuid") streamUuid: String,
        @Body body: AgoraStreamDeviceStateSyncReq
    ): Call<HttpBaseRes<Any>>
}
