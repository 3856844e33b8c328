/*
 * Bundles the entry snapshot with optional stream encryption, a latency level that defaults to
 * ULTRALOW, and a required timestamp. Only latencyLevel is read-only.
 */
package io.agora.agoracore.rte2.pub.bean

import io.agora.agoracore.rte2.http.bean.AgoraEntryRes
import io.agora.agoracore.rte2.internal.bean.AgoraEncryptionConfig

data class AgoraRteSceneJoinSnapshotOptions(
    var snapshot: AgoraEntryRes,
    var streamEncryptionConfig: AgoraEncryptionConfig? = null,
    val latencyLevel: AgoraRteStreamLatencyLevel = AgoraRteStreamLatencyLevel.ULTRALOW,
    var timestamp: Long
)
