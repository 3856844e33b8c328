/*
 * Holds a required stream state, plus an optional cause and include and exclude role lists that
 * default to null.
 */
package io.agora.agoracore.rte2.http.bean

data class AgoraUpdateStreamOptionsReq(
    var stream: AgoraUpdateStreamState,
    var cause: Any? = null,
    var includeRoles: List<String>? = null,
    var excludeRoles: List<String>? = null
)
