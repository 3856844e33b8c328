/*
 * Turns server command payloads and cached state into the public user and stream models, and
 * converts between the two sequence-message wrapper types. The user conversions look up the
 * scene's cached user through AgoraUserAndStreamManager to fill in a missing avatar or platform,
 * so their results depend on what that cache holds at call time. The stream conversions pass each
 * raw integer field through the small enum converters further down, which fall back to a default
 * on unknown codes. The command-based stream overload first resolves its owner through
 * convertUserInfo.
 */
package io.agora.agoracore.rte2.utils

import android.text.TextUtils
import io.agora.agoracore.rte2.cmd.bean.AgoraBaseStreamRes
import io.agora.agoracore.rte2.cmd.bean.AgoraCMDResponseBody
import io.agora.agoracore.rte2.cmd.bean.AgoraCMDStreamActionMsg
import io.agora.agoracore.rte2.cmd.bean.AgoraCMDStreamRes
import io.agora.agoracore.rte2.cmd.bean.AgoraCMDUserStateMsg
import io.agora.agoracore.rte2.cmd.bean.AgoraSequenceRes
import io.agora.agoracore.rte2.cmd.bean.AgoraUserRes
import io.agora.agoracore.rte2.pub.bean.AgoraBaseUserInfo
import io.agora.agoracore.rte2.pub.bean.AgoraMediaState
import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioSourceType
import io.agora.agoracore.rte2.pub.bean.AgoraRteMediaSourceState
import io.agora.agoracore.rte2.pub.bean.AgoraRtePlatform
import io.agora.agoracore.rte2.pub.bean.AgoraRteRole
import io.agora.agoracore.rte2.pub.bean.AgoraRteRoomConnectorType
import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoSourceType

object AgoraConvert {

    /**
     * Only HOST, COHOST, PARTICIPANT and AUDIENCE pass. Any other role getRole yields, such as
     * UNKONW, gives false.
     */
    fun isSupportedRole(role: String?): Boolean {
        val agoraRteRole = AgoraRteRole.getRole(role)
        return agoraRteRole === AgoraRteRole.HOST ||
                agoraRteRole === AgoraRteRole.COHOST ||
                agoraRteRole === AgoraRteRole.PARTICIPANT ||
                agoraRteRole === AgoraRteRole.AUDIENCE
    }

    /**
     * Builds the user behind an operation. It returns null when info is absent, has no user id or
     * its role is unsupported, so callers must handle null.
     */
    fun getOperatorUser(
        layer: AgoraDataLayer,
        sceneId: String,
        info: AgoraUserRes?
    ): AgoraRteUserInfo? {
        if (info == null || TextUtils.isEmpty(info.userUuid)) return null
        val role = AgoraRteRole.getRole(info.role)
        if (!isSupportedRole(info.role)) return null
        val userAndStream = AgoraUserAndStreamManager.getUserAndStream(layer, sceneId)
        // The cached entry is null when the scene has no user-and-stream data or the user is not
        // in it. In that case, avatar and platform come only from info.
        val userInfo = userAndStream?.getUserInfo(info.userUuid)
        // 平台信息如果不携带，从缓存获取
        val rtePlatform =
            if (info.platform == 0 && userInfo != null) {
                // Platform 0 counts as not sent. For example, info.platform 0 with a cached user
                // reuses the cached platform value, while a nonzero value, or no cache entry, maps
                // info.platform directly.
                AgoraRtePlatform.getPlatform(userInfo.platform.value)
            } else {
                AgoraRtePlatform.getPlatform(info.platform)
            }
        // A non-empty info.avatar wins; otherwise the cached avatar is used, and otherwise null. A
        // null userName becomes an empty string.
        return AgoraRteUserInfo(
            info.userUuid,
            info.userName ?: "",
            role,
            info.avatar?.takeIf { it.isNotEmpty() } ?: userInfo?.avatar,
            AgoraRteRoomConnectorType.getConnectorType(info.connectorType),
            rtePlatform
        )
    }

    /**
     * Never returns null. Without eduUserRes, it copies the cached user for userUuid. If there is
     * no such user, it returns a placeholder with uuid and name "def", role UNKONW, no avatar,
     * connector NONE and the unsupported platform.
     */
    fun convertUserInfo(
        layer: AgoraDataLayer,
        sceneId: String,
        userUuid: String?,
        eduUserRes: AgoraUserRes?
    ): AgoraRteUserInfo {
        if (eduUserRes == null) {
            if (userUuid != null) {
                val userByUuid =
                    AgoraUserAndStreamManager.getUserAndStream(layer, sceneId)
                        ?.getUserInfo(userUuid)
                if (userByUuid != null) {
                    return AgoraRteUserInfo(
                        userUuid, userByUuid.userName, userByUuid.role, userByUuid.avatar,
                        userByUuid.connectorType, userByUuid.platform
                    )
                }
            }
            return AgoraRteUserInfo(
                "def", "def",
                AgoraRteRole.UNKONW, null, AgoraRteRoomConnectorType.NONE, AgoraRtePlatform.unsupported
            )
        }
        // The cache lookup is skipped when userUuid is null. Avatar and platform then come only
        // from eduUserRes.
        val userByUuid =
            if (userUuid == null) null
            else AgoraUserAndStreamManager.getUserAndStream(layer, sceneId)
                ?.getUserInfo(userUuid)
        // These assignments change the caller's eduUserRes in place. An empty uuid or name stays
        // "def" on that object afterwards, and an empty avatar is replaced by the cached avatar or
        // by null.
        if (TextUtils.isEmpty(eduUserRes.userUuid)) eduUserRes.userUuid = "def"
        if (TextUtils.isEmpty(eduUserRes.userName)) eduUserRes.userName = "def"
        // Unlike getOperatorUser, an unsupported role is not rejected here. It is passed on
        // exactly as getRole returns it.
        val role = AgoraRteRole.getRole(eduUserRes.role)
        if (TextUtils.isEmpty(eduUserRes.avatar)) {
            eduUserRes.avatar = if (userByUuid == null) null else userByUuid.avatar
        }
        // 平台信息如果不携带，从缓存获取
        val rtePlatform =
            if (eduUserRes.platform == 0 && userByUuid != null) {
                // The same rule as in getOperatorUser applies. Platform 0 falls back to the cached
                // platform only when a cached user was found for userUuid.
                AgoraRtePlatform.getPlatform(userByUuid.platform.value)
            } else {
                AgoraRtePlatform.getPlatform(eduUserRes.platform)
            }
        return AgoraRteUserInfo(
            eduUserRes.userUuid,
            eduUserRes.userName ?: "",
            role,
            eduUserRes.avatar,
            AgoraRteRoomConnectorType.getConnectorType(eduUserRes.connectorType),
            rtePlatform
        )
    }

    /**
     * Builds stream info for an owner the caller already has. Every integer code goes through the
     * converters below, so unknown codes become NONE, ERROR or Off instead of failing.
     */
    fun convertStreamInfo(
        owner: AgoraBaseUserInfo,
        streamRes: AgoraBaseStreamRes
    ): AgoraRteStreamInfo {
        val videoSourceType: AgoraRteVideoSourceType =
            convertVideoSourceType(streamRes.videoSourceType)
        val audioSourceType: AgoraRteAudioSourceType =
            convertAudioSourceType(streamRes.audioSourceType)
        val videoSourceState: AgoraRteMediaSourceState =
            convertMediaSourceState(streamRes.videoSourceState)
        val audioSourceState: AgoraRteMediaSourceState =
            convertMediaSourceState(streamRes.audioSourceState)
        val videoState: AgoraMediaState = convertMediaState(streamRes.videoState)
        val audioState: AgoraMediaState = convertMediaState(streamRes.audioState)
        return AgoraRteStreamInfo(
            streamRes.streamUuid, streamRes.streamName, videoSourceType, audioSourceType,
            videoSourceState, audioSourceState, videoState, audioState, owner,
            streamRes.updateTime, streamRes.videoSourceUuid, streamRes.audioSourceUuid,
            AgoraRteRoomConnectorType.getConnectorType(streamRes.connectorType)
        )
    }

    /**
     * This variant is for command payloads. The owner comes from the payload's fromUser, or else
     * from the cached user for userUuid, or else from the "def" placeholder, so the stream always
     * has an owner.
     */
    fun convertStreamInfo(
        layer: AgoraDataLayer, sceneId: String,
        streamRes: AgoraCMDStreamRes
    ): AgoraRteStreamInfo {
        val from: AgoraRteUserInfo = convertUserInfo(
            layer,
            sceneId,
            streamRes.userUuid,
            streamRes.fromUser
        )
        val videoSourceType: AgoraRteVideoSourceType =
            convertVideoSourceType(streamRes.videoSourceType)
        val audioSourceType: AgoraRteAudioSourceType =
            convertAudioSourceType(streamRes.audioSourceType)
        val videoSourceState: AgoraRteMediaSourceState =
            convertMediaSourceState(streamRes.videoSourceState)
        val audioSourceState: AgoraRteMediaSourceState =
            convertMediaSourceState(streamRes.audioSourceState)
        val videoState: AgoraMediaState = convertMediaState(streamRes.videoState)
        val audioState: AgoraMediaState = convertMediaState(streamRes.audioState)
        return AgoraRteStreamInfo(
            streamRes.streamUuid, streamRes.streamName, videoSourceType, audioSourceType,
            videoSourceState, audioSourceState, videoState, audioState, from,
            streamRes.updateTime, streamRes.videoSourceUuid, streamRes.audioSourceUuid,
            AgoraRteRoomConnectorType.getConnectorType(streamRes.connectorType)
        )
    }

    /**
     * Any code other than the CAMERA or SCREEN values maps to NONE.
     */
    fun convertVideoSourceType(value: Int): AgoraRteVideoSourceType {
        if (value == AgoraRteVideoSourceType.CAMERA.value) {
            return AgoraRteVideoSourceType.CAMERA
        } else if (value == AgoraRteVideoSourceType.SCREEN.value) {
            return AgoraRteVideoSourceType.SCREEN
        }
        return AgoraRteVideoSourceType.NONE
    }

    /**
     * Any code other than the MIC or LOOPBACK values maps to NONE.
     */
    fun convertAudioSourceType(value: Int): AgoraRteAudioSourceType {
        if (value == AgoraRteAudioSourceType.MIC.value) {
            return AgoraRteAudioSourceType.MIC
        } else if (value == AgoraRteAudioSourceType.LOOPBACK.value) {
            return AgoraRteAudioSourceType.LOOPBACK
        }
        return AgoraRteAudioSourceType.NONE
    }

    /**
     * A code matching no state falls back to ERROR, the same result as an explicit error code.
     * Callers therefore cannot tell the two apart.
     */
    fun convertMediaSourceState(value: Int): AgoraRteMediaSourceState {
        if (value == AgoraRteMediaSourceState.ERROR.value) {
            return AgoraRteMediaSourceState.ERROR
        } else if (value == AgoraRteMediaSourceState.OPEN.value) {
            return AgoraRteMediaSourceState.OPEN
        } else if (value == AgoraRteMediaSourceState.CLOSE.value) {
            return AgoraRteMediaSourceState.CLOSE
        }
        return AgoraRteMediaSourceState.ERROR
    }

    /**
     * Every code except the Open value is reported as Off.
     */
    fun convertMediaState(value: Int): AgoraMediaState {
        if (value == AgoraMediaState.Off.value) {
            return AgoraMediaState.Off
        } else if (value == AgoraMediaState.Open.value) {
            return AgoraMediaState.Open
        }
        return AgoraMediaState.Off
    }

    /**
     * Builds user info from a user-state command without touching the cache. Avatar and platform
     * are both read from the userProperties map.
     */
    fun convertUserInfo(cmdUserStateMsg: AgoraCMDUserStateMsg): AgoraRteUserInfo {
        val role = AgoraRteRole.getRole(cmdUserStateMsg.role)
        return AgoraRteUserInfo(
            cmdUserStateMsg.userUuid,
            cmdUserStateMsg.userName,
            role,
            getAvatar(cmdUserStateMsg.userProperties),
            AgoraRteRoomConnectorType.getConnectorType(cmdUserStateMsg.connectorType),
            AgoraRtePlatform.getPlatform(cmdUserStateMsg.userProperties as Map<String, Any>)
        )
    }

    /**
     * Returns the "avatar" entry only when it is a String. A null map, a missing key or a
     * non-String value gives null.
     */
    fun getAvatar(userProperties: Map<String, Any?>?): String? {
        return userProperties?.get("avatar") as? String
    }

    /**
     * Copies the wire response into the sequence model. The ts field becomes timestamp, and batch,
     * list and id are set after construction because the constructor does not take them.
     */
    fun convertCMDResponseBody(cmdResponseBody: AgoraCMDResponseBody<Any?>): AgoraSequenceRes<Any?> {
        val res = AgoraSequenceRes(
            cmdResponseBody.sequence,
            cmdResponseBody.cmd,
            cmdResponseBody.version,
            cmdResponseBody.data
        )
        res.batch = cmdResponseBody.batch
        res.list = cmdResponseBody.list
        res.timestamp = cmdResponseBody.ts
        res.id = cmdResponseBody.id
        return res
    }

    /**
     * Reverse of convertCMDResponseBody. A null timestamp becomes 0 both in the constructor and in
     * ts. The fourth constructor argument is passed as null, so nothing carries into it from the
     * sequence.
     */
    fun convertEduSequenceRes(sequence: AgoraSequenceRes<Any?>): AgoraCMDResponseBody<Any?> {
        val res = AgoraCMDResponseBody<Any?>(
            sequence.cmd,
            sequence.version,
            sequence.timestamp ?: 0,
            null,
            sequence.sequence,
            sequence.data
        )
        res.batch = sequence.batch
        res.list = sequence.list
        res.ts = if (sequence.timestamp == null) 0 else sequence.timestamp!!
        res.id = sequence.id
        return res
    }

    /**
     * Field-for-field copy of a stream action into the stream response type, keeping action and
     * updateTime, so the result can feed the command-based convertStreamInfo.
     */
    fun convertCMDStreamRes(streamAction: AgoraCMDStreamActionMsg): AgoraCMDStreamRes {
        return AgoraCMDStreamRes(
            streamAction.fromUser, streamAction.userUuid, streamAction.streamUuid,
            streamAction.streamName, streamAction.videoSourceType,
            streamAction.audioSourceType, streamAction.videoSourceState,
            streamAction.audioSourceState, streamAction.videoState, streamAction.audioState,
            streamAction.action, streamAction.updateTime, streamAction.videoSourceUuid,
            streamAction.audioSourceUuid, streamAction.connectorType
        )
    }
}
