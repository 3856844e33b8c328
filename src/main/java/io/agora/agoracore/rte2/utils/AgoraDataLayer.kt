/*
 * Names two data layers, MainLayer and SyncLayer, with no data or behavior attached.
 */
package io.agora.agoracore.rte2.utils

enum class AgoraDataLayer {
    MainLayer, SyncLayer
}
