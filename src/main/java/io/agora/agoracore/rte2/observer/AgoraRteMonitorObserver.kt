/*
 * Reports connection-state and performance updates; only onPerformanceUpdated lacks a default
 * body, so every implementer must override it.
 */
package io.agora.agoracore.rte2.observer

import io.agora.agoracore.rte2.internal.bean.AgoraRteConnectionState
import io.agora.agoracore.rte2.pub.bean.AgoraRtePerformanceInfo

interface AgoraRteMonitorObserver {
    fun onConnectionStateUpdated(state: AgoraRteConnectionState) {}

    fun onPerformanceUpdated(info: AgoraRtePerformanceInfo)
}
