/*
 * Holds a command code, an optional room id and a list of event maps that defaults to empty, and
 * its toString prints all three fields.
 */
package io.agora.agoracore.rte2.http.bean

data class AgoraUploadEventReq(
    var cmd: Int,
    var roomUuid: String? = null,
    var events: List<Map<String, Any>> = emptyList(),
) {
    override fun toString(): String {
        return "AgoraUploadEventReq(cmd='$cmd', roomUuid=$roomUuid, events=$events)"
    }
}
