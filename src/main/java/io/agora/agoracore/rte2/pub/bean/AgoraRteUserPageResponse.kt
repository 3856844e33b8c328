/*
 * Holds one page of users parsed by Gson, where the JSON key "total" fills userCount and "list"
 * fills userList.
 */
package io.agora.agoracore.rte2.pub.bean

import com.google.gson.annotations.SerializedName

class AgoraRteUserPageResponse(var pageNo: Int,
                               var pageSize: Int,
                               @SerializedName("total")
                               var userCount: Int,
                               @SerializedName("list")
                               var userList: List<AgoraRteUserInfo>)
