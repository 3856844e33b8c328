/*
 * Holds a room's id and name with value equality over both fields, and creates instances by
 * reflection from a runtime-loaded subclass that also takes a room type.
 */
package io.agora.agoracore.rte2.http.bean

/**
 * 房间信息
 *
 * @property roomUuid 房间id
 * @property roomName 房间名称
 */
open class AgoraEduRoomInfo (
    var roomUuid: String,
    var roomName: String
) {

    companion object {
        fun create(roomType: Int, roomUuid: String, roomName: String): AgoraEduRoomInfo {
            val cla = Class.forName("io.agora.edu.core.internal.education.impl.room.data.EduRoomInfoImpl")
            val cs = arrayOf(Int::class.java,String::class.java, String::class.java)
            // The lookup needs a public (int, String, String) constructor, and throws otherwise.
            val constructor = cla.getConstructor(*cs)
            val roomInfo = constructor.newInstance(roomType,roomUuid,roomName)
            return roomInfo as AgoraEduRoomInfo
        }
    }

    override fun equals(other: Any?): Boolean {
        if (other == null || other !is AgoraEduRoomInfo ) {
            return false
        }
        return other.roomUuid == roomUuid && other.roomName == roomName
    }

    override fun hashCode(): Int {
        // Combines both fields that equals compares, so equal rooms get equal hashes.
        return roomUuid.hashCode() * 31 + roomName.hashCode()
    }
}
