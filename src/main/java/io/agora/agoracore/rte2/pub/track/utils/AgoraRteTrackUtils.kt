/*
 * Holds process-wide concurrent maps of custom encoded video tracks and custom audio tracks. It
 * also builds and parses composite string keys made of a type prefix, a hash string, a hyphen and
 * a source id.
 */
package io.agora.agoracore.rte2.pub.track.utils

import io.agora.agoracore.rte2.pub.track.api.AgoraRteCustomAudioTrack
import io.agora.agoracore.rte2.pub.track.api.AgoraRteCustomEncodedVideoTrack
import java.util.concurrent.ConcurrentHashMap

object AgoraRteTrackUtils {
    /**
     * 视频自定义编码的Map
     */
    val videoCodecMap = ConcurrentHashMap<String, AgoraRteCustomEncodedVideoTrack>()
    /**
     * 自定义音频的Map
     */
    val audioTrackMap = ConcurrentHashMap<String, AgoraRteCustomAudioTrack>()

    /**
     * 根据类型，生成Map当中的key
     * @param type 音视频的数据类型
     * @param trackHashCode 音视频的trackId的hashCode
     * @param sourceId 音视频的sourceId
     */
    fun generateSourceId(type: AgoraRteSourceType, trackHashCode: String, sourceId: String): String {
        // For example, CUSTOM_AUDIO with "42" and "mic1" gives "custom-audio-42-mic1".
        return "${type.prefix}$trackHashCode-$sourceId"
    }

    /**
     * 根据Map当中的key获取自定义的trackId
     */
    fun getTrackId(sourceId: String): String {
        // A string without a known prefix is returned unchanged.
        val sourceType = getSourceType(sourceId) ?: return sourceId
        // The text after the hash string's hyphen is kept, so "custom-audio-42-mic-1" yields "mic-1".
        return sourceId.removePrefix(sourceType.prefix).substringAfter("-")
    }

    /**
     * 根据Map当中的key获取视音频的类型[AgoraRteSourceType]
     */
    fun getSourceType(sourceId: String): AgoraRteSourceType? {
        // The first prefix match in declaration order wins; no prefix is a leading part of
        // another.
        return AgoraRteSourceType.entries.firstOrNull { sourceId.startsWith(it.prefix) }
    }

}
