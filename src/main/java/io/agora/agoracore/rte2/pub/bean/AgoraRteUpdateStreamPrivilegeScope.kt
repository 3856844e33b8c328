/*
 * Scope of a stream privilege update, targeting camera and microphone by default.
 */
package io.agora.agoracore.rte2.pub.bean

/**
 * targetRoleType has no default, so every caller must supply a role list.
 */
data class AgoraRteUpdateStreamPrivilegeScope(
    val videoSourceType: AgoraRteStreamPrivilegeVideoSourceType = AgoraRteStreamPrivilegeVideoSourceType.CAMERA,
    val audioSourceType: AgoraRteStreamPrivilegeAudioSourceType = AgoraRteStreamPrivilegeAudioSourceType.MICROPHONE,
    val targetRoleType: List<String>,
    val targetRoleIsInclude: Boolean = false,
) {
}
