/*
 * Receives remote audio volume and subscribed video layer changes; both callbacks default to empty
 * bodies.
 */
package io.agora.agoracore.rte2.observer

import io.agora.agoracore.rte2.pub.bean.AgoraRteStreamLayer

interface AgoraRteStreamPlayerObserver {

    fun onRemoteAudioStreamVolumeUpdated(streamId: String, volume: Int, sceneId: String) {}

    fun onSubscribeRemoteVideoLayersChanged(streamLayerMap: Map<String, AgoraRteStreamLayer>) {}

}
