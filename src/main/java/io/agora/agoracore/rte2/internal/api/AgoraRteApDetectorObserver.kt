/*
 * Four detection outcome callbacks with empty defaults, so implementers override only those they
 * need.
 */
package io.agora.agoracore.rte2.internal.api

interface AgoraRteApDetectorObserver {
    fun onDetectionSuccess() {}

    fun onDetectionFailure() {}

    fun onRedetectionSuccess() {}

    fun onRedetectionFailure() {}
}
