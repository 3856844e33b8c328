/*
 * Pairs a device identifier with its name; both are required and can be reassigned.
 */
package io.agora.agoracore.rte2.internal.bean

data class AgoraRtcDeviceInfo(
    var deviceId: String,
    var deviceName: String,
)
