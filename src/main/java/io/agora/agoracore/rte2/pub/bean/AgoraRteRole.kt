/*
 * Maps a role to its numeric index and its string value and back. Both lookups scan the entries in
 * declaration order and fall back to UNKONW when nothing matches.
 */
package io.agora.agoracore.rte2.pub.bean

import java.io.Serializable

enum class AgoraRteRole (var index: Int, var value: String) : Serializable {

    HOST(1,"host"),
    COHOST(2,"cohost"),
    PARTICIPANT(3,"participant"),
    AUDIENCE(4,"audience"),
    OBSERVER(5,"observer"),
    UNKONW(0,"unkonw"),
    ROBOT(6,"robot"),
    ;

    companion object {
        fun getRole(index: Int): AgoraRteRole {
            return AgoraRteRole.entries.firstOrNull { it.index == index } ?: UNKONW
        }

        /**
         * Null or empty input returns UNKONW without scanning. Matching is exact and
         * case-sensitive.
         */
        fun getRole(value: String?): AgoraRteRole {
            if(value.isNullOrEmpty()) return UNKONW
            return AgoraRteRole.entries.firstOrNull { it.value == value } ?: UNKONW
        }
    }
}
