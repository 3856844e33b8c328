/*
 * Runs as a no-argument task that reports updated streams to each synchronizer observer for one
 * scene. It sends the full event list first, then the local ones, then the remote ones.
 */
package io.agora.agoracore.rte2.internal

import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamEvent

internal class RemoteStreamsUpdatedTask(
    private val events: ArrayList<AgoraRteStreamEvent>,
    private val synchronizer: AgoraRteDataSynchronizer,
    private val localStreams: ArrayList<AgoraRteStreamEvent>,
    private val remoteStreams: ArrayList<AgoraRteStreamEvent>,
    private val sceneId: String
): () -> Unit {

    override fun invoke() {
        // All three lists go to observers as the same instances, with no copy made. An empty list
        // means that callback is never made.
        if (events.isNotEmpty()) {
            synchronizer.forEachObserver { it.onStreamsUpdated(sceneId, events) }
        }
        if (localStreams.isNotEmpty()) {
            synchronizer.forEachObserver { it.onLocalStreamsUpdated(sceneId, localStreams) }
        }
        if (remoteStreams.isNotEmpty()) {
            synchronizer.forEachObserver { it.onRemoteStreamsUpdated(sceneId, remoteStreams) }
        }
    }
}
