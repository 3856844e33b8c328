/*
 * Keeps one publish entry per local stream id, holding that stream's audio and video source state
 * along with the ChannelMediaOptions and RtcConnection used to send it. The publish, unpublish and
 * update methods change an entry's options and then pass the entry to observers through
 * forEachObserver, and those observers receive the join, leave, encoder-config and option-update
 * callbacks. A stream whose id equals the main connection's localUid is sent on mainConnection.
 * Any other id gets its own RtcConnection in the same channel, with that id as its uid.
 * unpublishAllLocalStream and republishAllLocalStream work as a pair: the first parks copies of
 * every entry in a waiting map and empties the pool, and the second replays them through
 * publishVideo and publishAudio.
 */
package io.agora.agoracore.rte2.internal

import io.agora.agoracore.rte2.internal.api.IAgoraRtcStreamPublishPool
import io.agora.agoracore.rte2.internal.bean.AgoraRtcStreamPublishItem
import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioSourceType
import io.agora.agoracore.rte2.pub.bean.AgoraRteAudioType
import io.agora.agoracore.rte2.pub.bean.AgoraRteMediaSourceState
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoCodecType
import io.agora.agoracore.rte2.pub.bean.AgoraRteVideoSourceType
import io.agora.agoracore.rte2.pub.track.utils.AgoraRteTrackUtils
import io.agora.agoracore.rte2.utils.LogX
import io.agora.rtc2.ChannelMediaOptions
import io.agora.rtc2.Constants.CHANNEL_PROFILE_LIVE_BROADCASTING
import io.agora.rtc2.Constants.CLIENT_ROLE_AUDIENCE
import io.agora.rtc2.Constants.CLIENT_ROLE_BROADCASTER
import io.agora.rtc2.RtcConnection
import java.util.concurrent.ConcurrentHashMap

/**
 * latencyLevel is written into audienceLatencyLevel on every publish call, and both constructor
 * values are var, so a new value only reaches options set after the change.
 */
internal class AgoraRtcStreamPublishPool(
    var mainConnection: RtcConnection,
    var latencyLevel: Int
) : IAgoraRtcStreamPublishPool() {

    private val tag = "AgoraRtcStreamPublishPool"

    /**
     * Keyed by streamId; one entry holds both the audio and video publish state for that stream,
     * and an entry is removed once neither is published.
     */
    private var items = ConcurrentHashMap<String, AgoraRtcStreamPublishItem>()

    /**
     * 等待重新发布的本地流
     */
    private val waitingStreamPublishItems =
        ConcurrentHashMap<String, AgoraRtcStreamPublishItem>()

    override fun publishVideo(
        token: String?,
        streamId: String,
        sourceId: String,
        type: AgoraRteVideoSourceType,
        state: AgoraRteMediaSourceState,
        codec: AgoraRteVideoCodecType?,
    ) {
        // While the main connection's localUid is 0, nothing is stored or sent, so a call made in
        // that state is dropped rather than queued.
        if(mainConnection.localUid == 0){
            return
        }
        val item = items[streamId]
        LogX.i(tag,"publishVideo need=${isNeedPublishVideo(item,state)} streamId = $streamId, sourceId = $sourceId, type = $type, state = $state , codec = $codec")
        // Skipped only when an entry already exists with the same video state, is not screen
        // sharing, and has both videoHasPublished and executeSuccess set; a first publish, with no
        // entry yet, always proceeds.
        if (!isNeedPublishVideo(item,state)) {
            return
        }
        // The entry is written into items before its fields are filled, and one entry per streamId
        // carries both audio and video, so a later publishAudio for the same id shares these
        // options.
        val publishItem = item ?: AgoraRtcStreamPublishItem()
        items[streamId] = publishItem

        publishItem.videoSourceId = sourceId
        publishItem.videoSourceType = type
        publishItem.videoSourceState = state
        publishItem.videoHasPublished = true
        // A null token keeps the token already stored on the entry.
        token?.let {
            publishItem.token = token
        }
        if (publishItem.mediaOption == null) {
            publishItem.mediaOption = ChannelMediaOptions()
        }
        publishItem.mediaOption?.clientRoleType = CLIENT_ROLE_BROADCASTER
        publishItem.mediaOption?.audienceLatencyLevel = latencyLevel
        // Only OPEN turns a track on; any other state writes false into the chosen publish flag.
        val enable = state == AgoraRteMediaSourceState.OPEN
        when (publishItem.videoSourceType!!) {
            AgoraRteVideoSourceType.CAMERA -> {
                //处理自定义外部编码视频数据
                if (null != codec) {
                    publishItem.codec = codec
                    // The custom track id is parsed from sourceId through
                    // AgoraRteTrackUtils.getTrackId; if that text is not an integer, toIntOrNull
                    // gives null and no encoded-track option is set, but the codec is still stored
                    // and later picks the encoded branch in unpublishVideo and updateVideoSource.
                    val trackIdStr = AgoraRteTrackUtils.getTrackId(sourceId)
                    val trackId = trackIdStr.toIntOrNull()
                    LogX.i(tag,"publishVideo custom encoded video trackIdStr=$trackIdStr,trackId=$trackId, codec=$codec")
                    if (trackId != null) {
                        publishItem.mediaOption?.publishEncodedVideoTrack = enable
                        publishItem.mediaOption?.customVideoTrackId = trackId
                    }
                } else {
                    publishItem.mediaOption?.publishCameraTrack = enable
                }
            }

            AgoraRteVideoSourceType.SCREEN -> {
                // Screen sharing turns screen capture video on whatever state is passed, and
                // switches camera and microphone publishing off on this entry's options, which
                // also affects audio published under the same streamId.
                publishItem.mediaOption?.publishScreenCaptureVideo = true
                publishItem.mediaOption?.publishCameraTrack = false
                publishItem.mediaOption?.publishMicrophoneTrack = false
                publishItem.mediaOption?.channelProfile = CHANNEL_PROFILE_LIVE_BROADCASTING
                publishItem.mediaOption?.audienceLatencyLevel = latencyLevel
            }

            else -> {}
        }
        // streamId must be a decimal integer string, or toInt throws NumberFormatException.
        // Example: with localUid 1001, streamId "1001" selects mainConnection and "2001" selects a
        // separate connection with uid 2001.
        val isMainConnection = mainConnection.localUid == streamId.toInt()
        if (isMainConnection) {
            publishItem.isMainConnection = true
            // The main connection is already in the channel, so it is marked joined and only
            // receives option updates.
            publishItem.connectionIsJoin = true
            publishItem.connection = mainConnection
        } else {
            // The encoded-video branch leaves the auto-subscribe options as they were, unlike the
            // branch below.
            if (null != codec) {
                publishItem.isMainConnection = false
                publishItem.connectionIsJoin = publishItem.connectionIsJoin
                // An existing connection is reused, so repeated publishes for the same stream keep
                // the same RtcConnection object.
                if (publishItem.connection == null) {
                    publishItem.connection =
                        RtcConnection(mainConnection.channelId,streamId.toInt())
                }
            } else {
                publishItem.isMainConnection = false
                publishItem.connectionIsJoin = publishItem.connectionIsJoin
                if (publishItem.connection == null) {
                    val connection = RtcConnection()
                    connection.channelId = mainConnection.channelId
                    connection.localUid = streamId.toInt()
                    publishItem.connection = connection
                }
                //限定这个本地连接只进行数据推流，而不订阅拉流
                publishItem.mediaOption?.autoSubscribeAudio = false
                publishItem.mediaOption?.autoSubscribeVideo = false
            }
        }

        //更新视频编码，再执行加入或者更新频道
        this.forEachObserver {
            it.onConnectionSetVideoEncoderConfig(publishItem)
        }
        if (publishItem.isMainConnection) {
            this.forEachObserver {
                it.onUpdateChannelOptions(publishItem)
            }
        } else {
            // A secondary connection is joined with its options, or, when already joined, gets
            // them as an update.
            if (!publishItem.connectionIsJoin) {
                this.forEachObserver {
                    it.onConnectionJoinChannel(publishItem)
                }
            } else {
                this.forEachObserver {
                    it.onUpdateChannelOptions(publishItem)
                }
            }
        }
    }

    override fun publishAudio(
        token: String?,
        streamId: String,
        sourceId: String,
        type: AgoraRteAudioSourceType,
        state: AgoraRteMediaSourceState,
        audioType: AgoraRteAudioType?,
    ) {
        // Same early exit as publishVideo while the main connection has no uid.
        if(mainConnection.localUid == 0){
            return
        }
        val item = items[streamId]
        LogX.i(tag,"publishAudio need=${isNeedPublishAudio(item,state)} streamId = $streamId, sourceId = $sourceId, type = $type, state = $state ,audioType=$audioType")
        // Mirrors isNeedPublishVideo, with LOOPBACK in place of SCREEN.
        if (!isNeedPublishAudio(item,state)) {
            return
        }
        // Unlike publishVideo, the map is written only when a new entry is created, because an
        // existing entry is already in items.
        val publishItem = item ?: AgoraRtcStreamPublishItem().also {
            items[streamId] = it
        }

        publishItem.audioSourceId = sourceId
        publishItem.audioSourceType = type
        publishItem.audioType = audioType
        publishItem.audioSourceState = state
        publishItem.audioHasPublished = true
        token?.let {
            publishItem.token = token
        }
        if (publishItem.mediaOption == null) {
            publishItem.mediaOption = ChannelMediaOptions()
        }
        publishItem.mediaOption?.clientRoleType = CLIENT_ROLE_BROADCASTER
        publishItem.mediaOption?.audienceLatencyLevel = latencyLevel
        val enable = state == AgoraRteMediaSourceState.OPEN
        //根据音频源类型，区分是mic还是本地音频合成
        when (publishItem.audioSourceType!!) {
            AgoraRteAudioSourceType.MIC -> {
                //自定义音频轨道
                if (publishItem.audioType == AgoraRteAudioType.CUSTOM) {
                    // Custom audio is sent on the track whose id is parsed from sourceId; with a
                    // non-integer id none of the three options below is touched, so the microphone
                    // flag keeps its earlier value.
                    val trackIdStr = AgoraRteTrackUtils.getTrackId(sourceId)
                    val trackId = trackIdStr.toIntOrNull()
                    LogX.i(tag,"publishAudio custom audio trackIdStr=$trackIdStr,trackId=$trackId")
                    if (trackId != null) {
                        publishItem.mediaOption?.publishCustomAudioTrack = enable
                        publishItem.mediaOption?.publishCustomAudioTrackId = trackId
                        publishItem.mediaOption?.publishMicrophoneTrack = false
                    }
                } else {
                    publishItem.mediaOption?.publishMicrophoneTrack = enable
                }
            }

            AgoraRteAudioSourceType.LOOPBACK -> {
                // Loopback capture audio is turned on whatever state is passed, and the camera and
                // microphone tracks are switched off on this entry.
                publishItem.mediaOption?.publishScreenCaptureAudio =
                    true
                publishItem.mediaOption?.publishCameraTrack = false
                //此时不开启麦克风
                publishItem.mediaOption?.publishMicrophoneTrack = false
            }

            else -> {}
        }
        val isMainConnection = mainConnection.localUid == streamId.toInt()
        if (isMainConnection) {
            publishItem.isMainConnection = true
            publishItem.connectionIsJoin = true
            publishItem.connection = mainConnection
        } else {
            publishItem.isMainConnection = false
            publishItem.connectionIsJoin = publishItem.connectionIsJoin

            if (publishItem.connection == null) {
                val connection = RtcConnection()
                connection.channelId = mainConnection.channelId
                connection.localUid = streamId.toInt()
                publishItem.connection = connection
            }
            //非主连接只推流，无需自动订阅数据
            publishItem.mediaOption?.autoSubscribeAudio = false
            publishItem.mediaOption?.autoSubscribeVideo = false
        }

        // A secondary connection that is not yet joined gets the join callback and then, unlike in
        // publishVideo, an option update as well; the main connection and joined secondary
        // connections get only the update. This class sets connectionIsJoin to true only for the
        // main connection.
        if (!publishItem.connectionIsJoin) {
            this.forEachObserver {
                it.onConnectionJoinChannel(publishItem)
            }
        }
        this.forEachObserver {
            it.onUpdateChannelOptions(publishItem)
        }
    }

    override fun unpublishVideo(
        streamId: String,
        type: AgoraRteVideoSourceType
    ) {
        // Unknown stream ids are ignored.
        val publishItem = items[streamId] ?: return
        publishItem.videoHasPublished = false
        publishItem.videoSourceState = AgoraRteMediaSourceState.CLOSE
        //视频状态一直开着，需要把对应的推流停掉
        when (publishItem.videoSourceType!!) {
            AgoraRteVideoSourceType.CAMERA -> {
                // The codec stored by publishVideo decides whether the encoded track or the camera
                // track is turned off.
                if (null != publishItem.codec) {
                    publishItem.mediaOption?.publishEncodedVideoTrack = false
                } else {
                    publishItem.mediaOption?.publishCameraTrack = false
                }
            }

            AgoraRteVideoSourceType.SCREEN -> {
                publishItem.mediaOption?.publishScreenCaptureVideo = false
            }

            else -> {}
        }

        //如果音频视频都不想发布，该删除删除，该停止停止
        if (!publishItem.videoHasPublished && !publishItem.audioHasPublished) {
            // With neither audio nor video published, the entry drops to the audience role and
            // leaves the pool, yet the same object is still passed to the observers below.
            publishItem.mediaOption?.clientRoleType = CLIENT_ROLE_AUDIENCE
            items.remove(streamId)
        }

        if (publishItem.isMainConnection) {
            this.forEachObserver {
                it.onUpdateChannelOptions(publishItem)
            }
        } else {
            // A secondary connection gets onConnectionLeaveChannel instead of an option update,
            // and only if it is marked joined; a secondary connection that is not joined gets no
            // callback.
            if (publishItem.connectionIsJoin) {
                this.forEachObserver {
                    it.onConnectionLeaveChannel(publishItem)
                }
            }
        }
    }

    override fun unpublishAudio(
        streamId: String,
        type: AgoraRteAudioSourceType,
        state: AgoraRteMediaSourceState,
        audioType: AgoraRteAudioType?,
    ) {
        val publishItem = items[streamId] ?: return
        publishItem.audioHasPublished = false
        publishItem.audioSourceState = AgoraRteMediaSourceState.CLOSE
        // A null audioType keeps the stored one, which then decides whether the custom track or
        // the microphone is turned off; the state argument is not read.
        publishItem.audioType = audioType ?: publishItem.audioType
        when (publishItem.audioSourceType!!) {
            AgoraRteAudioSourceType.MIC -> {
                if (publishItem.audioType == AgoraRteAudioType.CUSTOM) {
                    publishItem.mediaOption?.publishCustomAudioTrack = false
                } else {
                    publishItem.mediaOption?.publishMicrophoneTrack = false
                }
            }

            AgoraRteAudioSourceType.LOOPBACK -> {
                publishItem.mediaOption?.publishScreenCaptureAudio = false
            }

            else -> {}
        }

        //如果音频视频都不想发布，该删除删除，该停止停止
        if (!publishItem.videoHasPublished && !publishItem.audioHasPublished) {
            publishItem.mediaOption?.clientRoleType = CLIENT_ROLE_AUDIENCE
            items.remove(streamId)
        }

        //不断开连接，只需要修改option即可
        this.forEachObserver {
            it.onUpdateChannelOptions(publishItem)
        }
    }

    override fun updateVideoSource(
        sourceId: String,
        type: AgoraRteVideoSourceType,
        state: AgoraRteMediaSourceState,
        codec: AgoraRteVideoCodecType?,
    ) {
        var item: AgoraRtcStreamPublishItem? = null
        // Finds the entry by its video source id rather than by stream id; the first match in the
        // map's iteration order wins, and an unknown sourceId changes nothing.
        for ((_, value) in items) {
            if (value.videoSourceId == sourceId) {
                item = value
                break
            }
        }
        if (item == null) {
            return
        }
        // Only the on/off flag and the stored state change; the entry's connection, role and join
        // status stay as they are, and the type argument is not read.
        item.videoSourceState = state
        val enable = state == AgoraRteMediaSourceState.OPEN
        when (item.videoSourceType!!) {
            AgoraRteVideoSourceType.CAMERA -> {
                // The passed codec, else the stored one, chooses between the encoded and camera
                // track.
                if (null != (codec ?: item.codec)) {
                    item.mediaOption?.publishEncodedVideoTrack = enable
                } else {
                    item.mediaOption?.publishCameraTrack = enable
                }
            }

            AgoraRteVideoSourceType.SCREEN -> {
                item.mediaOption?.publishScreenCaptureVideo = enable
            }

            else -> {}
        }
        // Always an option update, even for a secondary connection.
        this.forEachObserver {
            it.onUpdateChannelOptions(item)
        }
    }

    override fun updateAudioSource(
        sourceId: String,
        type: AgoraRteAudioSourceType,
        state: AgoraRteMediaSourceState,
        audioType: AgoraRteAudioType?
    ) {
        var item: AgoraRtcStreamPublishItem? = null
        // Same lookup by source id as updateVideoSource, here on audioSourceId.
        for ((_, value) in items) {
            if (value.audioSourceId == sourceId) {
                item = value
                break
            }
        }
        if (item == null) {
            return
        }
        item.audioSourceState = state
        // A null audioType keeps the stored one; a non-null value is stored and chooses between
        // the custom track and the microphone.
        item.audioType = audioType ?: item.audioType
        val enable = state == AgoraRteMediaSourceState.OPEN
        when (item.audioSourceType!!) {
            AgoraRteAudioSourceType.MIC -> {
                if (item.audioType == AgoraRteAudioType.CUSTOM) {
                    item.mediaOption?.publishCustomAudioTrack = enable
                } else {
                    item.mediaOption?.publishMicrophoneTrack = enable
                }
            }

            AgoraRteAudioSourceType.LOOPBACK -> {
                item.mediaOption?.publishScreenCaptureAudio = enable
            }

            else -> {}
        }
        this.forEachObserver {
            it.onUpdateChannelOptions(item)
        }
    }

    /**
     * Returns the backing map itself under a read-only type, so callers see later additions and
     * removals.
     */
    val publishedStreams: Map<String, AgoraRtcStreamPublishItem>
        get() = items

    /**
     * Returns false in one case only. Example: an entry with videoSourceState OPEN, type CAMERA,
     * and videoHasPublished and executeSuccess both true gives false for state OPEN; the same
     * entry gives true for state CLOSE, or when executeSuccess is false.
     */
    private fun isNeedPublishVideo(item:AgoraRtcStreamPublishItem?,state: AgoraRteMediaSourceState):Boolean{
        if(item == null){
            return true
        }
        if(item.videoSourceState == state){
            //屏幕流,只要开启了,就一起播
            if(item.videoSourceType == AgoraRteVideoSourceType.SCREEN){
                return true
            }
            //state一样,判断发布是否成功,如果都成功了,直接判断去结束
            if(item.videoHasPublished && item.executeSuccess){
                return false
            }
            return true
        }
        return true
    }
    /**
     * Same rule as isNeedPublishVideo, applied to the audio fields, with LOOPBACK always
     * republishing.
     */
    private fun isNeedPublishAudio(item:AgoraRtcStreamPublishItem?,state: AgoraRteMediaSourceState):Boolean{
        if(item == null){
            return true
        }
        if(item.audioSourceState == state){
            //回环流,只要开启了,就一起播
            if(item.audioSourceType == AgoraRteAudioSourceType.LOOPBACK){
                return true
            }
            if(item.audioHasPublished && item.executeSuccess){
                return false
            }
            return true
        }
        return true
    }

    /**
     * 重新发布之前等待中的流
     *
     * @return 固定返回0
     */
    fun republishAllLocalStream(): Int {
        // Each parked entry is replayed as fresh publish calls; because unpublishAllLocalStream
        // emptied items, publishVideo finds no entry and proceeds. If mainConnection.localUid is 0
        // at this point, those calls return early, and the entries are still removed by the clear
        // below.
        for ((streamId, publishItem) in waitingStreamPublishItems) {
            publishItem.executeSuccess = false
            if (publishItem.videoHasPublished) {
                // A missing source id is passed as an empty string.
                val videoSourceId = publishItem.videoSourceId ?: ""
                publishVideo(
                    publishItem.token,
                    streamId,
                    videoSourceId,
                    publishItem.videoSourceType,
                    publishItem.videoSourceState
                )
            }
            if (publishItem.audioHasPublished) {
                val audioSourceId = publishItem.audioSourceId ?: ""
                // Audio is replayed after video, so for a stream with both, publishAudio finds the
                // entry that the video publish just created and runs its own need check against
                // it.
                publishAudio(
                    publishItem.token,
                    streamId,
                    audioSourceId,
                    publishItem.audioSourceType,
                    publishItem.audioSourceState,
                    publishItem.audioType
                )
            }
        }
        waitingStreamPublishItems.clear()
        return 0
    }

    /**
     * 停止所有正在发布流，并保存起来等待重新发布
     */
    fun unpublishAllLocalStream() {
        // items is a ConcurrentHashMap, so the unpublish calls below may remove entries during
        // this loop without a ConcurrentModificationException.
        for ((streamId, publishItem) in items) {
            // copy() is called before executeSuccess and the published flags change;
            // republishAllLocalStream later reads videoHasPublished, audioHasPublished and the
            // stored sources from this parked entry.
            waitingStreamPublishItems[streamId] = publishItem.copy()
            publishItem.executeSuccess = false
            if (publishItem.videoHasPublished) {
                unpublishVideo(streamId, publishItem.videoSourceType)
            }
            if (publishItem.audioHasPublished) {
                unpublishAudio(
                    streamId,
                    publishItem.audioSourceType,
                    publishItem.audioSourceState,
                    publishItem.audioType
                )
            }
        }
        // Clearing also discards any entry that the unpublish calls left in place, so the pool
        // stays empty until republishAllLocalStream or new publish calls fill it.
        items.clear()
    }

}
