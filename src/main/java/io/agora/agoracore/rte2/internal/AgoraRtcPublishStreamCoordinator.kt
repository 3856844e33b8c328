/*
 * Decides which publish tags may run when several channels or streams want the same external
 * source, keyed by sourceId, with video and audio tracked apart. Each add call registers a tag in
 * an insertion-ordered queue map keyed by itemId and grants the source if no other tag holds it.
 * Each remove call releases the tag and, when the source frees up, promotes the oldest queued tag
 * for that source and hands it back as resumeTag. leaveChannel does the same release-and-promote
 * for every tag of one channel. Callers should run their own operation only when
 * shouldExecuteCurrent is true and act on any returned tags, and all maps are touched only under
 * the instance lock.
 */
package io.agora.agoracore.rte2.internal

import io.agora.agoracore.rte2.utils.LogX

/**
 * RtcPublisher 推流排队协调器。
 * Publish 调度中心
 * 按 sourceId 判断同一外部资源是否已有活跃任务，活跃者立即执行，其余排队等待，
 * 取消时自动提升下一等待 tag。
 * 视频和音频的排队 map 与推流中 map 分离，各自独立判定。
 * 内部通过 synchronized 串行访问。
 */
internal class AgoraRtcPublishStreamCoordinator {

    companion object {
        private const val TAG = "AgoraRtcPublishCoordinator"
    }

    /**
     * Result of a video add or remove: shouldExecuteCurrent says whether the caller's own publish
     * or unpublish should run now, and resumeTag, if set, is a queued tag that has just become
     * holder of its source.
     */
    data class VideoDecision(
        val shouldExecuteCurrent: Boolean,
        val resumeTag: AgoraRtcChannelPublishTagVideoItem? = null,
    )

    /**
     * Audio counterpart of VideoDecision, with the same meaning for both fields.
     */
    data class AudioDecision(
        val shouldExecuteCurrent: Boolean,
        val resumeTag: AgoraRtcChannelPublishTagAudioItem? = null,
    )

    /**
     * Current holder per source: the key is sourceId and the value is the one tag allowed to
     * publish it, so a source never has two holders.
     */
    private val publishingVideoSource =
        LinkedHashMap<String, AgoraRtcChannelPublishTagVideoItem>()
    private val publishingAudioSource =
        LinkedHashMap<String, AgoraRtcChannelPublishTagAudioItem>()

    /**
     * Every registered video tag keyed by itemId, the current holder included, which stays here
     * until removed; insertion order makes the earliest registered waiting tag the next one
     * promoted.
     */
    private val videoSourceQueue =
        LinkedHashMap<String, AgoraRtcChannelPublishTagVideoItem>()
    /**
     * Same role for audio; re-putting an existing itemId replaces the value but keeps its original
     * position, since LinkedHashMap insertion order ignores re-insertion.
     */
    private val audioSourceQueue =
        LinkedHashMap<String, AgoraRtcChannelPublishTagAudioItem>()

    fun checkIfExecutePublishStreamWithAddVideoTag(item: AgoraRtcChannelPublishTagVideoItem): VideoDecision {
        /**
         * A blank sourceId cannot be matched to other tags, so the tag is neither queued nor
         * tracked and runs at once; a later video remove for it finds no itemId and returns false.
         */
        if (item.sourceId.isBlank()) {
            LogX.w(
                TAG,
                "videoTag bypass because sourceId is blank, channelId=${item.channelId} streamId=${item.streamId}"
            )
            return VideoDecision(shouldExecuteCurrent = true)
        }
        synchronized(this) {
            // Re-adding a tag that already holds its source, matched by itemId, only refreshes its
            // mutable fields on the held object and lets the publish run again.
            val publishingTag = publishingVideoSource.values.firstOrNull { it.itemId == item.itemId }
            if (publishingTag != null) {
                publishingTag.token = item.token
                publishingTag.streamId = item.streamId
                publishingTag.type = item.type
                publishingTag.streamLayerBitMask = item.streamLayerBitMask
                LogX.i(
                    TAG,
                    "step3.1 update publishing video tag itemId=${item.itemId} streamId=${item.streamId} sourceId=${item.sourceId}"
                )
                return VideoDecision(shouldExecuteCurrent = true)
            }

            // Existing queue entries are updated in place, so their stored sourceId and queue
            // position stay as first registered.
            val queueTag = videoSourceQueue[item.itemId]
            if (queueTag == null) {
                videoSourceQueue[item.itemId] = item
                LogX.i(
                    TAG,
                    "step3.2 add queue video tag itemId=${item.itemId} streamId=${item.streamId} sourceId=${item.sourceId}"
                )
            } else {
                queueTag.token = item.token
                queueTag.streamId = item.streamId
                queueTag.type = item.type
                queueTag.streamLayerBitMask = item.streamLayerBitMask
                LogX.i(
                    TAG,
                    "step3.2 update queue video tag itemId=${item.itemId} streamId=${item.streamId} sourceId=${item.sourceId}"
                )
            }

            // The only possible candidate is this item's own queue entry, granted only if its
            // stored sourceId has no holder. Example: a on source cam holds; adding b on cam finds
            // cam busy, returns false, and b waits in the queue.
            val candidate = videoSourceQueue.values.firstOrNull { queued ->
                queued.itemId == item.itemId && !publishingVideoSource.containsKey(queued.sourceId)
            } ?: run {
                LogX.i(
                    TAG,
                    "step3.3 skip execute video tag itemId=${item.itemId} because sourceId=${item.sourceId} is already publishing to ${item.channelId}"
                )
                return VideoDecision(shouldExecuteCurrent = false)
            }

            // The promoted tag also stays in videoSourceQueue, so both maps reference the same
            // object.
            publishingVideoSource[candidate.sourceId] = candidate
            LogX.i(
                TAG,
                "step3.3 promote queue video tag itemId=${candidate.itemId} sourceId=${candidate.sourceId}"
            )
            return VideoDecision(shouldExecuteCurrent = true)
        }
    }

    fun checkIfExecutePublishStreamWithRemoveVideoTag(
        channelId: String,
        streamId: String,
    ): VideoDecision {
        synchronized(this) {
            // The itemId is looked up from the queue by channelId and streamId, so a tag never
            // registered or already removed yields false and changes nothing.
            val currentItemId = findVideoItemId(channelId, streamId) ?: run {
                LogX.w(
                    TAG,
                    "removeVideoTag cannot find tag, skip channelId=$channelId streamId=$streamId"
                )
                return VideoDecision(shouldExecuteCurrent = false)
            }

            val publishingSourceKey = publishingVideoSource.entries
                .firstOrNull { it.value.itemId == currentItemId }
                ?.key
            // Only removing the holder reports execute=true; removing a tag that was merely
            // waiting just drops it from the queue.
            val shouldExecuteCurrent = publishingSourceKey != null
            if (publishingSourceKey != null) {
                publishingVideoSource.remove(publishingSourceKey)
                LogX.i(
                    TAG,
                    "step7.1 remove publishing video tag itemId=$currentItemId sourceId=$publishingSourceKey"
                )
            }

            val removedQueueTag = videoSourceQueue.remove(currentItemId)
            if (removedQueueTag != null) {
                LogX.i(
                    TAG,
                    "step7.2 remove queue video tag itemId=$currentItemId sourceId=${removedQueueTag.sourceId}"
                )
            }

            // The source to hand on is the freed holder's key, else the removed waiting tag's
            // source.
            val targetSourceId = publishingSourceKey ?: removedQueueTag?.sourceId
            var resumeTag: AgoraRtcChannelPublishTagVideoItem? = null
            if (!targetSourceId.isNullOrEmpty()) {
                // The oldest remaining queue entry for that source wins, provided the source has
                // no holder. Example: queue {a,b} on cam with a holding; removing a frees cam, the
                // queue becomes {b}, and b is promoted and returned as resumeTag.
                val candidate = videoSourceQueue.values.firstOrNull { queued ->
                    queued.sourceId == targetSourceId && !publishingVideoSource.containsKey(queued.sourceId)
                }
                if (candidate != null) {
                    publishingVideoSource[candidate.sourceId] = candidate
                    resumeTag = candidate
                    LogX.i(
                        TAG,
                        "step7.3 promote next video tag itemId=${candidate.itemId} sourceId=${candidate.sourceId}"
                    )
                }
            }

            LogX.i(
                TAG,
                "remove video tag itemId=$currentItemId execute=$shouldExecuteCurrent next=${resumeTag?.itemId}"
            )
            return VideoDecision(
                shouldExecuteCurrent = shouldExecuteCurrent,
                resumeTag = resumeTag,
            )
        }
    }

    fun checkIfExecutePublishStreamWithAddAudioTag(item: AgoraRtcChannelPublishTagAudioItem): AudioDecision {
        if (item.sourceId.isBlank()) {
            LogX.w(
                TAG,
                "audioTag bypass because sourceId is blank, channelId=${item.channelId} streamId=${item.streamId}"
            )
            return AudioDecision(shouldExecuteCurrent = true)
        }
        synchronized(this) {
            // Unlike video, the queue entry is always replaced by the new object, while an active
            // holder keeps its old instance with refreshed fields.
            audioSourceQueue[item.itemId] = item
            val active = publishingAudioSource[item.sourceId]
            return when {
                // Same itemId as the holder: token, streamId and type are refreshed (audio has no
                // layer mask) and the publish runs again.
                active?.itemId == item.itemId -> {
                    active.token = item.token
                    active.streamId = item.streamId
                    active.type = item.type
                    LogX.i(
                        TAG,
                        "update active audio tag itemId=${item.itemId} streamId=${item.streamId} sourceId=${item.sourceId}"
                    )
                    AudioDecision(shouldExecuteCurrent = true)
                }

                // A free source is granted to this tag immediately.
                active == null -> {
                    publishingAudioSource[item.sourceId] = item
                    LogX.i(TAG, "acquire audio source sourceId=${item.sourceId} itemId=${item.itemId}")
                    AudioDecision(shouldExecuteCurrent = true)
                }

                else -> {
                    // Another itemId holds the source, so this tag only waits in the queue.
                    LogX.i(
                        TAG,
                        "queue audio source sourceId=${item.sourceId} itemId=${item.itemId} activeItemId=${active.itemId}"
                    )
                    AudioDecision(shouldExecuteCurrent = false)
                }
            }
        }
    }

    fun checkIfExecutePublishStreamWithRemoveAudioTag(
        channelId: String,
        streamId: String,
    ): AudioDecision {
        synchronized(this) {
            // Unlike video, an unknown channel and stream pair runs the unpublish directly, which
            // also covers blank-sourceId audio tags that bypassed the queue.
            val currentItemId = findAudioItemId(channelId, streamId) ?: run {
                LogX.w(
                    TAG,
                    "audioTag cannot find tag, execute directly channelId=$channelId streamId=$streamId"
                )
                return AudioDecision(shouldExecuteCurrent = true)
            }
            val currentTag = audioSourceQueue.remove(currentItemId) ?: return AudioDecision(shouldExecuteCurrent = false)
            // True only if this tag was the holder, in which case the source slot is cleared.
            val shouldExecuteCurrent = publishingAudioSource[currentTag.sourceId]?.itemId == currentItemId
            if (shouldExecuteCurrent) {
                publishingAudioSource.remove(currentTag.sourceId)
            }
            // As for video, promotion runs only while the source has no holder: the first
            // remaining queue entry with the same sourceId is written as holder and returned.
            val nextSource = findNextAudioTagLocked(currentTag.sourceId)?.takeIf {
                !publishingAudioSource.containsKey(currentTag.sourceId)
            }?.also { candidate ->
                publishingAudioSource[currentTag.sourceId] = candidate
            }
            LogX.i(
                TAG,
                "remove audio tag itemId=$currentItemId execute=$shouldExecuteCurrent next=${nextSource?.itemId}"
            )
            return AudioDecision(
                shouldExecuteCurrent = shouldExecuteCurrent,
                resumeTag = nextSource,
            )
        }
    }

    /**
     * Drops every video and audio tag of channelId and returns the tags promoted to holder as a
     * result, video first and audio second, for the caller to resume.
     */
    fun leaveChannel(channelId: String): Pair<List<AgoraRtcChannelPublishTagVideoItem>, List<AgoraRtcChannelPublishTagAudioItem>> {
        val resumeVideoTags = mutableListOf<AgoraRtcChannelPublishTagVideoItem>()
        val resumeAudioTags = mutableListOf<AgoraRtcChannelPublishTagAudioItem>()
        synchronized(this) {
            // filter copies matches into a new list first, and all of them leave the queue before
            // any promotion; if a removed tag held its source, the next queued tag for that
            // source, always from another channel, is promoted.
            videoSourceQueue.values
                .filter { it.channelId == channelId }
                .onEach { videoSourceQueue.remove(it.itemId) }
                .forEach { removed ->
                    if (publishingVideoSource[removed.sourceId]?.itemId == removed.itemId) {
                        publishingVideoSource.remove(removed.sourceId)
                        findNextVideoTagLocked(removed.sourceId)?.let { candidate ->
                            publishingVideoSource[removed.sourceId] = candidate
                            resumeVideoTags.add(candidate)
                        }
                    }
                }

            // A second pass over holders catches any of this channel still holding after the queue
            // pass, and resume tags are de-duplicated by itemId.
            publishingVideoSource.values
                .filter { it.channelId == channelId }
                .forEach { removed ->
                    publishingVideoSource.remove(removed.sourceId)
                    findNextVideoTagLocked(removed.sourceId)?.let { candidate ->
                        publishingVideoSource[removed.sourceId] = candidate
                        if (resumeVideoTags.none { it.itemId == candidate.itemId }) {
                            resumeVideoTags.add(candidate)
                        }
                    }
                }

            // Audio repeats the same two passes over its own maps.
            audioSourceQueue.values
                .filter { it.channelId == channelId }
                .onEach { audioSourceQueue.remove(it.itemId) }
                .forEach { removed ->
                    if (publishingAudioSource[removed.sourceId]?.itemId == removed.itemId) {
                        publishingAudioSource.remove(removed.sourceId)
                        findNextAudioTagLocked(removed.sourceId)?.let { candidate ->
                            publishingAudioSource[removed.sourceId] = candidate
                            resumeAudioTags.add(candidate)
                        }
                    }
                }

            publishingAudioSource.values
                .filter { it.channelId == channelId }
                .forEach { removed ->
                    publishingAudioSource.remove(removed.sourceId)
                    findNextAudioTagLocked(removed.sourceId)?.let { candidate ->
                        publishingAudioSource[removed.sourceId] = candidate
                        if (resumeAudioTags.none { it.itemId == candidate.itemId }) {
                            resumeAudioTags.add(candidate)
                        }
                    }
                }

            LogX.i(
                TAG,
                "leave Channel channelId=$channelId resumeVideo=${resumeVideoTags.size} resumeAudio=${resumeAudioTags.size}"
            )
        }
        // The lists are filled under the lock but returned after it is released; they are new on
        // every call.
        return resumeVideoTags to resumeAudioTags
    }

    private fun findNextVideoTagLocked(sourceId: String): AgoraRtcChannelPublishTagVideoItem? {
        // An empty sourceId yields null without scanning the queue.
        if (sourceId.isEmpty()) return null
        return videoSourceQueue.values.firstOrNull { it.sourceId == sourceId }
    }

    /**
     * First queued tag for the source in insertion order; it is only called inside
     * synchronized(this).
     */
    private fun findNextAudioTagLocked(sourceId: String): AgoraRtcChannelPublishTagAudioItem? {
        return audioSourceQueue.values.firstOrNull { it.sourceId == sourceId }
    }

    private fun findVideoItemId(
        channelId: String,
        streamId: String,
    ): String? {
        // Returns the itemId of the first queued tag matching both ids, or null, so only tags
        // already added can be found.
        return videoSourceQueue.values.firstOrNull {
            it.channelId == channelId && it.streamId == streamId
        }?.itemId
    }

    private fun findAudioItemId(
        channelId: String,
        streamId: String,
    ): String? {
        // Same lookup against audioSourceQueue.
        return audioSourceQueue.values.firstOrNull {
            it.channelId == channelId && it.streamId == streamId
        }?.itemId
    }
}
