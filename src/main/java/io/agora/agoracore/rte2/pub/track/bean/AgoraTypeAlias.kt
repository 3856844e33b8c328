/*
 * Audio and video device info are both aliases of the same device-info type.
 */
package io.agora.agoracore.rte2.pub.track.bean

typealias AudioDeviceInfo = io.agora.agoracore.rte2.internal.bean.AgoraRtcDeviceInfo
typealias VideoDeviceInfo = io.agora.agoracore.rte2.internal.bean.AgoraRtcDeviceInfo
