/*
 * Runs as a no-argument task that tells every observer of the synchronizer about removed streams
 * in three passes under one scene id. The first pass sends the full event list, the second the
 * local subset and the third the remote subset.
 */
package io.agora.agoracore.rte2.internal

import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamEvent

internal class RemoteStreamsRemovedTask(
    private val streamEvents: List<AgoraRteStreamEvent>,
    private val synchronizer: AgoraRteDataSynchronizer,
    private val localStreams: ArrayList<AgoraRteStreamEvent>,
    private val remoteStreams: ArrayList<AgoraRteStreamEvent>,
    private val sceneId: String
): () -> Unit {

    override fun invoke() {
        if (streamEvents.isNotEmpty()) {
            // Each pass is skipped when its list is empty. The full list is copied with
            // toMutableList before it is sent, while the local and remote lists below are passed
            // as they are.
            synchronizer.forEachObserver (StreamsRemovedObserverCall(sceneId, streamEvents.toMutableList()))
        }
        if (localStreams.isNotEmpty()) {
            synchronizer.forEachObserver (LocalStreamsRemovedObserverCall(sceneId, localStreams))
        }
        if (remoteStreams.isNotEmpty()) {
            synchronizer.forEachObserver { it.onRemoteStreamsRemoved(
                sceneId, remoteStreams)
            }
        }
    }
}
